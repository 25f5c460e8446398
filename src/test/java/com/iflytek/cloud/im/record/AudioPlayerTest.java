package com.iflytek.cloud.im.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.iflytek.cloud.im.IMClientError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private final CountDownLatch done = new CountDownLatch(1);
    private final AudioPlayer.PlayerListener listener = new AudioPlayer.PlayerListener() {
        public void onStarted() { events.add("started"); }
        public void onPaused() { events.add("paused"); }
        public void onResumed() { events.add("resumed"); }
        public void onCompleted() { events.add("completed"); done.countDown(); }
        public void onError(int errorCode) { events.add("error " + errorCode); done.countDown(); }
    };
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener sink = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            assertEquals(16000, format.getSampleRate());
            assertEquals(AudioFormat.ENCODING_PCM_16BIT, format.getEncoding());
            assertEquals(1, format.getChannelCount());
            played.write(data, 0, data.length);
        }
    };

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(sink);
    }

    private static Range pcm16kMono() {
        Range range = new Range();
        range.start = 16000;
        range.end = 2;
        range.step = 2;
        return range;
    }

    @Test
    public void playsTheWholePcmBuffer() throws Exception {
        ShadowAudioTrack.addAudioDataListener(sink);
        byte[] pcm = new byte[20000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 7);
        }
        AudioPlayer player = new AudioPlayer(listener);
        player.setAudioFormat(pcm16kMono());
        player.setData(pcm);
        player.play();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("started", "completed"), events);
        assertArrayEquals(pcm, played.toByteArray());
    }

    @Test
    public void emptyDataIsAnError() throws Exception {
        AudioPlayer player = new AudioPlayer(listener);
        player.setAudioFormat(pcm16kMono());
        player.setData(new byte[0]);
        player.play();
        assertEquals(List.of("error " + IMClientError.ERROR_NO_FILE_OR_DATA), events);
    }
}
