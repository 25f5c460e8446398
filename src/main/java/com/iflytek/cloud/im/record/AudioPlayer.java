/*
 * Plays a byte array of raw PCM through a streaming AudioTrack on a worker thread that play()
 * starts. setData, and setAudioFormat if the defaults of 16 kHz mono 16-bit do not fit, must come
 * before play. pause, resume and stop run on other threads and coordinate with the worker through
 * lock and the volatile paused and stopped flags. audioTrack is non-null only while the worker
 * holds a live track. onPaused and onResumed come on the caller's thread.
 */
package com.iflytek.cloud.im.record;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.core.util.LogDebug;

/**
 * 用AudioTrack播放内存中的原始PCM数据
 */
public class AudioPlayer {
    private static final String TAG = "AudioPlayer";

    /**
     * 播放状态回调，onStarted、onCompleted和onError在播放线程中调用，错误码为IMClientError中的值
     */
    public interface PlayerListener {
        void onStarted();

        void onPaused();

        void onResumed();

        void onCompleted();

        void onError(int errorCode);
    }

    private final PlayerListener listener;
    private int sampleRate = 16000;
    @SuppressWarnings("deprecation")
    private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private byte[] data;
    private AudioTrack audioTrack;
    private Thread playThread;
    private volatile boolean paused = false;
    private volatile boolean stopped = false;
    private final Object lock = new Object();

    public AudioPlayer(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * start为采样率，end为声道配置，step为编码格式
     */
    public void setAudioFormat(Range range) {
        // The fields are read only when playData builds the track, so a change takes effect on the
        // next play().
        sampleRate = range.start;
        channelConfig = range.end;
        audioFormat = range.step;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void play() {
        // Empty or missing data is reported on the calling thread, and no worker is started.
        if (data == null || data.length == 0) {
            notifyError(IMClientError.ERROR_NO_FILE_OR_DATA);
            return;
        }
        // Clearing both flags lets a player that was stopped play again.
        stopped = false;
        paused = false;
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                playData();
            }
        }, "AudioPlayer");
        playThread.start();
    }

    public void pause() {
        synchronized (lock) {
            // Does nothing before the worker has created the track, after stop, or when already
            // paused; the listener is not called in those cases.
            if (audioTrack == null || stopped || paused) {
                return;
            }
            paused = true;
            audioTrack.pause();
        }
        if (listener != null) {
            listener.onPaused();
        }
    }

    public void resume() {
        synchronized (lock) {
            if (audioTrack == null || stopped || !paused) {
                return;
            }
            paused = false;
            audioTrack.play();
            // Wakes the worker waiting in playData so it goes on writing.
            lock.notifyAll();
        }
        if (listener != null) {
            listener.onResumed();
        }
    }

    public void stop() {
        synchronized (lock) {
            // The track is not touched here. The worker sees stopped before its next write, then
            // stops and releases the track itself, and no onCompleted follows.
            stopped = true;
            paused = false;
            lock.notifyAll();
        }
    }

    private void playData() {
        // A non-positive size means the rate, channel and encoding combination is not supported.
        int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (minSize <= 0) {
            notifyError(IMClientError.ERROR_PARAMETER);
            return;
        }
        AudioTrack track;
        try {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    audioFormat, minSize, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            LogDebug.e(TAG, "create AudioTrack failed", e);
            notifyError(IMClientError.ERROR_PARAMETER);
            return;
        }
        // A track that failed to initialise is released at once and reported like bad parameters.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            notifyError(IMClientError.ERROR_PARAMETER);
            return;
        }
        synchronized (lock) {
            // Published under the lock so that pause and resume act only on a live track.
            audioTrack = track;
        }
        track.play();
        if (listener != null) {
            listener.onStarted();
        }
        int offset = 0;
        boolean failed = false;
        while (offset < data.length) {
            synchronized (lock) {
                // Loops so a spurious wakeup does not end the wait; an interrupt is treated as
                // stop.
                while (paused && !stopped) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        stopped = true;
                    }
                }
            }
            if (stopped) {
                break;
            }
            // Writes at most minSize bytes per pass: with 10000 bytes and a minSize of 4096, full
            // writes are 4096, 4096 and 1808.
            int len = Math.min(minSize, data.length - offset);
            int written = track.write(data, offset, len);
            // A negative result is an AudioTrack error code; a short positive write only advances
            // offset, and the rest goes in the next pass.
            if (written < 0) {
                LogDebug.e(TAG, "write AudioTrack failed: " + written);
                failed = true;
                break;
            }
            offset += written;
        }
        // Cleared inside the lock, before stop and release, so a concurrent pause or resume cannot
        // reach a released track.
        synchronized (lock) {
            audioTrack = null;
            track.stop();
            track.release();
        }
        // Only a natural end reports onCompleted; a write failure maps to the file I/O error, and
        // a stop reports nothing.
        if (failed) {
            notifyError(IMClientError.ERROR_FILE_IO_EXCEPTION);
        } else if (!stopped && listener != null) {
            listener.onCompleted();
        }
    }

    private void notifyError(int errorCode) {
        if (listener != null) {
            listener.onError(errorCode);
        }
    }
}
