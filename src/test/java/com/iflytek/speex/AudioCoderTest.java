/*
 * Runs the Speex AudioCoder singleton over synthetic audio. A helper feeds data in 2560-byte
 * chunks and flags the last one. One test encodes and decodes a 440 Hz tone and checks the sizes
 * and the shape of the result. Another checks that a null final chunk closes an encode or decode
 * session, and a third that a codec library which cannot load gives no coder.
 */
package com.iflytek.speex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCoderTest {

    static final int CHUNK = 2560;

    /** Codes data in 2560-byte chunks, the last one flagged, as CloudStorage and FileDownloader do. */
    static byte[] code(byte[] in, boolean encode) {
        AudioCoder coder = AudioCoder.getInstance();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Chunks start at 0, 2560, 5120 and so on, and the last may be short. For 64600 bytes, the
        // chunk at 64000 holds 600 bytes and is flagged, since 64000 + 2560 >= 64600. Empty input
        // makes no call at all, so no chunk is ever flagged.
        for (int off = 0; off < in.length; off += CHUNK) {
            int len = Math.min(CHUNK, in.length - off);
            AudioCoder.CoderResult r = encode ? coder.encode(in, off, len, off + CHUNK >= in.length)
                    : coder.decode(in, off, len, off + CHUNK >= in.length);
            assertEquals(0, r.error);
            out.write(r.buffer, 0, r.buffer.length);
        }
        return out.toByteArray();
    }

    static short sample(byte[] pcm, int i) {
        // Reads little-endian 16-bit samples: the low byte is masked to 0..255, and the high byte
        // keeps its sign through the shift.
        return (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
    }

    @Test
    public void sineToneSurvivesSpeexRoundTrip() {
        int samples = 16000 * 2 + 300; // 2 s of 16 kHz plus a partial frame
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        byte[] spx = code(pcm, true);
        // Frames hold 320 samples and the count is rounded up: 32300 samples give 101 frames, the
        // last one only partly filled.
        int frames = (samples + 319) / 320;
        assertEquals(frames * 61, spx.length); // wideband frames, quality 7: 60 bytes + 1 length byte each
        // The encoded stream is cut at the same 2560-byte boundaries, which do not fall on 61-byte
        // frame edges.
        byte[] back = code(spx, false);
        // Each decoded frame is 320 samples of 2 bytes, so 101 frames give 64640 bytes, more than
        // the 64600 put in.
        assertEquals(frames * 640, back.length);

        // the codec delays the signal a little: best correlation over small shifts
        double best = 0;
        for (int delay = 0; delay < 400; delay++) {
            double xy = 0, xx = 0, yy = 0;
            // This is the normalized cross-correlation at this delay. Only the first samples
            // positions of back are compared, so the padded tail is ignored.
            for (int i = 0; i + delay < samples; i++) {
                double x = sample(pcm, i), y = sample(back, i + delay);
                xy += x * y;
                xx += x * x;
                yy += y * y;
            }
            best = Math.max(best, xy / Math.sqrt(xx * yy));
        }
        assertTrue("correlation " + best, best > 0.95);
    }

    @Test
    public void nullTailChunkEndsTheSession() {
        AudioCoder coder = AudioCoder.getInstance();
        byte[] pcm = new byte[CHUNK];
        for (int i = 0; i < CHUNK / 2; i++)
            pcm[2 * i + 1] = (byte) (40 * Math.sin(i / 5.0));
        byte[] first = coder.encode(pcm, 0, CHUNK, false).buffer;
        // A null chunk with the last flag ends the session without data, and it must report error
        // 0.
        assertEquals(0, coder.encode(null, 0, 0, true).error);
        assertArrayEquals(first, coder.encode(pcm, 0, CHUNK, true).buffer); // a new session codes it alike

        coder.decode(first, 0, first.length, false);
        assertEquals(0, coder.decode(null, 0, 0, true).error);
    }

    @Test
    public void libraryThatCannotLoadGivesNoCoder() {
        assertNull(AudioCoderImpl.create("lib=speex,mode=1,level=7,lib_name=nosuchcodec"));
    }
}
