/*
 * Checks AudioPlayer playback and PcmRecorder recording under Robolectric's audio shadows. The
 * playback tests feed in a PCM buffer and compare it with what reaches AudioTrack through the sink
 * listener. Meanwhile the player listener records event names and releases the latch on completion
 * or error. The recording tests add up the byte counts reported per buffer and compare the total
 * with the finished file. Two of them stop the recorder at a chosen moment to check the timer and
 * the read ordering. tearDown removes the sink and the record source provider so neither carries
 * into the next test.
 */
package com.iflytek.cloud.im.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;

import com.iflytek.cloud.im.IMClientError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * Counted down by both onCompleted and onError, so a wait on it ends on either outcome.
     */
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
            // Every write that reaches AudioTrack must arrive as 16000 Hz, 16-bit PCM, mono.
            assertEquals(16000, format.getSampleRate());
            assertEquals(AudioFormat.ENCODING_PCM_16BIT, format.getEncoding());
            assertEquals(1, format.getChannelCount());
            played.write(data, 0, data.length);
        }
    };

    private final List<Integer> recorded = new CopyOnWriteArrayList<Integer>();
    private final List<String> finished = new CopyOnWriteArrayList<String>();
    private final PcmRecorder.PcmRecordListener recordListener = new PcmRecorder.PcmRecordListener() {
        public void onError(int what) { events.add("record error " + what); }
        public void onRecordFinished(String path) { finished.add(path); }
        public void onRecordBuffer(int size, double dValue) { recorded.add(size); }
        public void onRecordStarted(boolean recordSucced) { events.add("record started"); }
    };

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(sink);
        ShadowAudioRecord.clearSource();
    }

    /**
     * Reaches private fields of the recorder and of its timer by reflection, so renaming those
     * fields breaks these tests.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static PcmRecorder recorder(String name) {
        // The audio path is static, so it is set again before each recorder is built.
        PcmRecorder.setAudioPath(RuntimeEnvironment.getApplication().getCacheDir().getPath());
        return new PcmRecorder(name, 16000, 40);
    }

    /** The file holds every byte reported through onRecordBuffer. */
    private void assertFinishedWithAllFrames() {
        // Passes only if recording raised no error event and produced exactly one file. That
        // file's length must also equal the sum of all reported buffer sizes.
        int bytes = 0;
        for (int size : recorded) {
            bytes += size;
        }
        assertEquals(List.of("record started"), events);
        assertEquals(1, finished.size());
        assertEquals(bytes, new File(finished.get(0)).length());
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
            // A repeating non-zero pattern, so a dropped, repeated or reordered byte changes the
            // comparison.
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
        // Checked without waiting on the latch, so the error must already have been reported when
        // play() returns.
        assertEquals(List.of("error " + IMClientError.ERROR_NO_FILE_OR_DATA), events);
    }

    @Test
    public void recordingStoppedLaterKeepsItsFramesAndEndsItsTimer() throws Exception {
        PcmRecorder recorder = recorder("later");
        recorder.startRecord(recordListener);
        Object timer = field(PcmRecorder.class, "stopTimer").get(recorder);
        Field timerHandler = field(timer.getClass(), "handler");
        // Waits until at least three buffers have been read and the timer's handler exists, so the
        // timer thread is running before the stop.
        while (recorded.size() < 3 || timerHandler.get(timer) == null) {
            Thread.sleep(5);
        }
        Thread timerThread = ((Handler) timerHandler.get(timer)).getLooper().getThread();
        recorder.stopRecord(false);
        recorder.join(10000);
        assertFinishedWithAllFrames();

        // the 60 s timer still fires on the stopped recorder, and its thread then ends
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        timerThread.join(10000);
        assertFalse(timerThread.isAlive());
        // Still one finished path, so the late timer did not report the recording a second time.
        assertEquals(1, finished.size());
    }

    @Test
    public void stopWaitsForTheReadInProgress() throws Exception {
        final PcmRecorder recorder = recorder("now");
        final List<Integer> stateDuringRead = new CopyOnWriteArrayList<Integer>();
        final AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // On the third read, a second thread calls stopRecord(true) while this read is
                // still in progress.
                if (reads.incrementAndGet() == 3) {
                    Thread stopper = new Thread(() -> recorder.stopRecord(true));
                    stopper.start();
                    // Spins until the stopper either blocks on a monitor, which this read's thread
                    // is taken to hold, or has already run to its end.
                    while (stopper.getState() != Thread.State.BLOCKED && stopper.getState() != Thread.State.TERMINATED) {
                        Thread.yield();
                    }
                    // Captured while the read is unfinished. The test expects the AudioRecord to
                    // still report STATE_INITIALIZED at this point.
                    stateDuringRead.add(audioRecord.getState());
                }
                // Reports the full requested size, so every read yields a whole buffer of whatever
                // the array held.
                return size;
            }
        });
        recorder.startRecord(recordListener);
        recorder.join(10000);
        // Exactly one entry, so the stop was triggered once and saw the recorder still
        // initialized.
        assertEquals(List.of(AudioRecord.STATE_INITIALIZED), stateDuringRead);
        assertFinishedWithAllFrames();
    }
}
