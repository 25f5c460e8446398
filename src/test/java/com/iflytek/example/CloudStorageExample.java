/*
 * Runs an upload-then-download round trip through CloudStorage against a local file service stub.
 * A small text file is written to a temporary upload folder and uploaded. The success callback
 * stores the returned Fid in the same parameter map that download receives, so the latch must let
 * the upload finish before the download starts. A final loop drives the main looper until the
 * download reports status 4 or 6. Results are only printed: there are no assertions, so the run
 * passes unless something throws.
 */
package com.iflytek.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.iflytek.cloud.storage.CloudStorage;
import com.iflytek.cloud.storage.HttpResponseListener;
import com.iflytek.cloud.storage.parameters.ResponseParameters;
import com.iflytek.download.DownloadObserverInfo;
import com.iflytek.download.DownloadTaskCallBack;
import com.velnerix.stubs.FileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** README example: uploads a file to the replacement file service and downloads it back by its Fid. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageExample {

    @Test
    public void run() throws Exception {
        // The stub must be listening before either request below is sent.
        FileService.server(); // the replacement service on 127.0.0.1:1208 (stubs/server)
        // Mounted storage is set up because the download side requires it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the host: a device with storage
        File dir = Files.createTempDirectory("upload").toFile();
        Files.write(new File(dir, "hello.txt").toPath(), "Hello, cloud storage".getBytes());

        CloudStorage storage = CloudStorage.createCloudStorage(RuntimeEnvironment.getApplication(), "myAppId");
        storage.setUploadPath(dir.getPath());
        Map<String, String> params = new HashMap<>();
        params.put("fileName", "hello.txt");
        params.put("fmt", "txt");
        params.put("token", "myToken");
        CountDownLatch uploaded = new CountDownLatch(1);
        storage.uploadSmallFile(params, new HttpResponseListener() {
            @Override
            public void onSuccess(long jobId, ResponseParameters answer) {
                System.out.println("uploaded: " + answer);
                // Written on the callback's thread; the countDown after it makes the new entry
                // visible to the test thread once await returns.
                params.put("fid", answer.getFid());
                uploaded.countDown();
            }

            @Override
            public void onFailed(long jobId, int errCode) {
                System.out.println("upload failed: " + errCode);
                // Counting down on failure too spares the full ten-second wait, though params then
                // holds no fid for the download.
                uploaded.countDown();
            }
        });
        // The boolean result is ignored, so after ten seconds the download is attempted whether or
        // not the upload finished.
        uploaded.await(10, TimeUnit.SECONDS);

        storage.setDownloadPath(Files.createTempDirectory("download") + "/");
        // A one-element array because the anonymous callback cannot assign a local variable.
        boolean[] done = new boolean[1];
        storage.download(params, new DownloadTaskCallBack() {
            @Override public void onAdded(DownloadObserverInfo info) { }
            @Override public void onStatusChanged(DownloadObserverInfo info) {
                if (info.getStatus() == 4) System.out.println("downloaded: " + info.getFilePath());
                // Either status 4 or status 6 ends the loop below.
                done[0] = info.getStatus() == 4 || info.getStatus() == 6;
            }
            @Override public void onProgress(DownloadObserverInfo info) { }
            @Override public void onRemoved(DownloadObserverInfo info) { }
        });
        // The callbacks arrive on the main looper, which Robolectric runs when asked to.
        for (int i = 0; i < 500 && !done[0]; i++) {
            // Up to 500 rounds, each of 20 ms of looper time and 10 ms of real sleep; the loop
            // ends quietly if neither status arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
