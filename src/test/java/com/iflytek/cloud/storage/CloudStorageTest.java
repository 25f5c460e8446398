/*
 * Exercises CloudStorage's uploads, chunk merge, downloads, token requests and error reporting
 * against the local HTTP server that FileService starts. Each upload writes a file into a
 * temporary upload folder and passes its name in the parameter map. Results arrive through Answer
 * or a queue, and the test waits up to 10 seconds for them. Some tests swap a server context for a
 * hand-written handler and restore the normal one in finally, so later tests see the usual
 * answers. tearDown destroys the storage instance after each test.
 */
package com.iflytek.cloud.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.iflytek.cloud.storage.listener.TokenListener;
import com.iflytek.cloud.storage.parameters.ResponseParameters;
import com.iflytek.download.DownloadObserverInfo;
import com.iflytek.download.DownloadTaskCallBack;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velnerix.stubs.FileService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    CloudStorage storage;
    File uploadDir;

    /** Collects the one answer of a job: its ResponseParameters, or the Integer error code. */
    static class Answer implements HttpResponseListener {
        /**
         * Has room for two answers, so a job that reports both success and failure does not make
         * add throw. take returns only the first.
         */
        final BlockingQueue<Object> queue = new ArrayBlockingQueue<>(2);

        @Override
        public void onSuccess(long jobId, ResponseParameters params) {
            queue.add(params);
        }

        @Override
        public void onFailed(long jobId, int errCode) {
            queue.add(errCode);
        }

        Object take() throws InterruptedException {
            Object answer = queue.poll(10, TimeUnit.SECONDS);
            // Fails after 10 seconds without an answer instead of returning null.
            assertFalse("no answer", answer == null);
            return answer;
        }
    }

    @Before
    public void setUp() throws Exception {
        FileService.server();
        storage = CloudStorage.createCloudStorage(RuntimeEnvironment.getApplication(), "app1");
        uploadDir = tmp.newFolder("up");
        storage.setUploadPath(uploadDir.getPath());
        storage.setDownloadPath(tmp.newFolder("down").getPath() + "/");
    }

    @After
    public void tearDown() {
        storage.destroy();
    }

    Map<String, String> params(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    ResponseParameters upload(String name, byte[] data, String... more) throws Exception {
        Files.write(new File(uploadDir, name).toPath(), data);
        Answer answer = new Answer();
        Map<String, String> p = params(more);
        p.put("fileName", name);
        p.put("token", "t1");
        // An id parameter marks a chunk, which goes through uploadBigFile. Otherwise the whole
        // file is sent with uploadSmallFile.
        if (p.containsKey("id"))
            storage.uploadBigFile(p, answer);
        else
            storage.uploadSmallFile(p, answer);
        // The cast throws ClassCastException if the job reported an Integer error code instead.
        return (ResponseParameters) answer.take();
    }

    byte[] fetch(String fid) throws Exception {
        try (InputStream in = new URL(storage.getDownloadUrl(params("fid", fid, "token", "t1"))).openStream()) {
            return in.readAllBytes();
        }
    }

    static byte[] bytes(int n) {
        byte[] data = new byte[n];
        for (int i = 0; i < n; i++)
            data[i] = (byte) (i * 31 + 7);
        return data;
    }

    @Test
    public void uploadsSmallFileAsItIs() throws Exception {
        byte[] image = bytes(5000);
        ResponseParameters answer = upload("photo", image, "fmt", "jpg", "uid", "u1");
        assertEquals("photo", answer.getFileName());
        assertEquals(5000, answer.getSize());
        assertArrayEquals(image, fetch(answer.getFid()));
    }

    @Test
    public void uploadsPcmAsSpeexAndDownloadsItDecoded() throws Exception {
        // 3 * 2560 + 1000 is 8680 bytes. At 640 bytes per frame, each 2560-byte chunk gives 4
        // frames and the 1000-byte tail gives 2. The stored name gains .spx.
        ResponseParameters answer = upload("voice", bytes(3 * 2560 + 1000), "fmt", "pcm");
        assertEquals("voice.spx", answer.getFileName());
        // 14 wideband frames (12 from the whole chunks, 2 from the tail) of 1 + 60 bytes
        assertEquals(14 * 61, answer.getSize());

        // Downloads need external storage to report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DownloadObserverInfo[] done = new DownloadObserverInfo[1];
        storage.download(params("fid", answer.getFid(), "token", "t1", "uid", "u1"), new DownloadTaskCallBack() {
            @Override
            public void onAdded(DownloadObserverInfo info) {
            }

            @Override
            public void onStatusChanged(DownloadObserverInfo info) {
                // Status 4 or 6 ends the wait below, but only 4 passes the assertion.
                if (info.getStatus() == 4 || info.getStatus() == 6)
                    done[0] = info;
            }

            @Override
            public void onRemoved(DownloadObserverInfo info) {
            }

            @Override
            public void onProgress(DownloadObserverInfo info) {
            }
        });
        // Up to 500 rounds. Each round idles the main looper for 20 ms of shadow time and sleeps
        // 10 ms of real time, so callbacks posted to the main thread get to run.
        for (int i = 0; i < 500 && done[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertEquals(4, done[0].getStatus());
        File pcm = new File(done[0].getFilePath());
        assertEquals(new File(storage.getDownloadPath(), "voice.pcm"), pcm);
        // Decoding gives back 640 bytes per frame, 8960 in all. That is 280 more than was
        // uploaded, because the 1000-byte tail came back as two full frames.
        assertEquals(14 * 640, pcm.length());
    }

    @Test
    public void uploadsChunksAndMergesThem() throws Exception {
        byte[] whole = bytes(9000);
        // The chunks are uploaded with ids 0 and 1, then merged in the order their fids appear in
        // chunkArray: 4000 + 5000 gives the 9000 checked below.
        String first = upload("big", java.util.Arrays.copyOf(whole, 4000), "id", "0", "action", "upload").getFid();
        String second = upload("big", java.util.Arrays.copyOfRange(whole, 4000, 9000), "id", "1", "action", "upload").getFid();
        Answer answer = new Answer();
        storage.mergeFile(params("chunkArray", first + "," + second, "action", "merge", "token", "t1"), answer);
        ResponseParameters merged = (ResponseParameters) answer.take();
        assertEquals(9000, merged.getSize());
        assertArrayEquals(whole, fetch(merged.getFid()));
    }

    /**
     * Returns the token string, the Integer error code, or null when nothing arrives within 10
     * seconds.
     */
    Object token() throws Exception {
        BlockingQueue<Object> queue = new ArrayBlockingQueue<>(1);
        storage.getToken(params("X-Expiration", "3600"), new TokenListener() {
            @Override
            public void onSuceess(String token) {
                queue.add(token);
            }

            @Override
            public void onFailure(int errCode) {
                queue.add(errCode);
            }
        });
        return queue.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void getsToken() throws Exception {
        Object token = token();
        assertEquals(String.class, token.getClass());
        assertFalse(((String) token).trim().isEmpty());
    }

    @Test
    public void reportsTokenAnswersWithoutToken() throws Exception {
        HttpServer server = FileService.tokenServer();
        try {
            // Neither a non-JSON body nor JSON without a token field yields a token, and both
            // report 1002.
            for (String answer : new String[] {"busy", "{\"expires\":3600}"}) {
                server.removeContext("/v1/rest/getToken.do");
                server.createContext("/v1/rest/getToken.do", (HttpHandler) ex -> {
                    ex.getRequestBody().readAllBytes();
                    // answer.length() counts characters, which equals the byte count because both
                    // bodies are ASCII.
                    ex.sendResponseHeaders(200, answer.length());
                    ex.getResponseBody().write(answer.getBytes());
                    ex.close();
                });
                assertEquals(1002, token());
            }
        } finally {
            server.removeContext("/v1/rest/getToken.do");
            // Restores the normal token handler even after a failed assertion, so later tests are
            // unaffected.
            server.createContext("/v1/rest/getToken.do", FileService::token);
        }
    }

    @Test
    public void downloadUrlFollowsTestUrlSetting() {
        storage.setIsTestUrlString(false);
        // With the test URL off, the production form is used and only appid is added as a query
        // parameter, here app1 from setUp.
        assertEquals("http://im.cloud.example/rest/v1/file/f1?appid=app1", storage.getDownloadUrl(params("fid", "f1")));
    }

    @Test
    public void reportsServiceErrors() throws Exception {
        Answer answer = new Answer();
        storage.mergeFile(params("chunkArray", "nosuchfid", "token", "t1"), answer);
        // An unknown fid in the merge list is reported as error code 400.
        assertEquals(400, answer.take());

        HttpServer server = FileService.server();
        try {
            // Each case pairs a response body with the expected error: an empty body gives 1001,
            // and JSON whose only field is Fid gives 1002.
            for (Object[] c : new Object[][] {{"", 1001}, {"{\"Fid\":\"f1\"}", 1002}}) {
                byte[] body = ((String) c[0]).getBytes();
                server.removeContext("/rest/v1/file");
                server.createContext("/rest/v1/file", (HttpHandler) ex -> {
                    ex.getRequestBody().readAllBytes();
                    // -1 tells HttpServer that no body follows. 0 would mean a chunked body of
                    // unknown length instead.
                    ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                    ex.getResponseBody().write(body);
                    ex.close();
                });
                Files.write(new File(uploadDir, "a.jpg").toPath(), bytes(10));
                answer = new Answer();
                // No token is passed here, and the swapped handler ignores the request body
                // anyway.
                storage.uploadSmallFile(params("fileName", "a.jpg", "fmt", "jpg"), answer);
                assertEquals(c[1], answer.take());
            }
        } finally {
            server.removeContext("/rest/v1/file");
            server.createContext("/rest/v1/file", FileService::file);
        }
    }
}
