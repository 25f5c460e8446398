/*
 * Runs a download end to end under Robolectric: a LocalFileServer serves a body, a DownloadApi
 * built by DownloadFactory saves it into a music folder on the emulated external storage, and an
 * observer bound to the same URL prints what it is told. Callbacks reach the observer only when
 * the test runs the main looper. The test therefore pumps the looper until the observer has seen
 * status 4, then compares the saved file's size with the server's body.
 */
package com.iflytek.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.iflytek.download.DownloadObserverInfo;
import com.iflytek.download.DownloadTaskCallBack;
import com.iflytek.download.LocalFileServer;
import com.iflytek.download.callback.DownloadApi;
import com.iflytek.download.factory.DownloadFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

/** README example: download a file through DownloadApi with an observer bound. */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the host: a device with storage
        LocalFileServer server = new LocalFileServer(256 * 1024);             // serves /file/<name> as <name>.bin
        server.delayMs = 1;
        String url = server.url("song");
        // The target folder is created before the download starts; its path is the destination
        // passed to download().
        File dir = new File(Environment.getExternalStorageDirectory(), "music");
        dir.mkdirs();

        Context context = RuntimeEnvironment.getApplication();
        DownloadApi api = DownloadFactory.createHelper(context, DownloadFactory.createController(context));
        DownloadObserverInfo[] finished = new DownloadObserverInfo[1];
        // The observer is bound under the same url string that download() gets. The one-element
        // array lets the anonymous class hand the finished info back to the test method.
        api.bindObserver(url, new DownloadTaskCallBack() {
            @Override public void onAdded(DownloadObserverInfo info) { System.out.println("added " + info.getTitle()); }
            @Override public void onStatusChanged(DownloadObserverInfo info) {
                System.out.println("status " + info.getStatus());
                // Status 4 is the one value this test waits for. The info is kept so that its file
                // path can be read after the loop.
                if (info.getStatus() == 4) finished[0] = info;
            }
            @Override public void onProgress(DownloadObserverInfo info) { System.out.println(info.getPercent() + "%"); }
            @Override public void onRemoved(DownloadObserverInfo info) { }
        });
        api.download(1, "Song", "a song", url, dir.getPath(), 0);

        // The callbacks arrive on the main looper, which Robolectric runs when asked to.
        for (int i = 0; i < 1000 && finished[0] == null; i++) {
            // Each round moves the main looper 20 ms of simulated time and sleeps 10 ms of real
            // time, so work on other threads can go on. 1000 rounds cap the sleeping at about 10
            // s. If status 4 never comes, finished[0] stays null and reading its file path below
            // throws NullPointerException.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        File file = new File(finished[0].getFilePath());
        System.out.println("saved " + file + ", " + file.length() + " bytes");
        // The whole body must have been written: the saved file's length equals the server body's
        // length.
        assertEquals(server.body.length, file.length());
        server.stop();
    }
}
