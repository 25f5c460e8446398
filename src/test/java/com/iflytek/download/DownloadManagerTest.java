/*
 * Exercises the download helper and controller end to end under Robolectric, against a local HTTP
 * server that serves a fixed 200,000-byte body. setUp mounts shadow external storage, reports
 * Wi-Fi, starts the server and builds a controller plus a helper bound to it. tearDown releases
 * the tasks and stops the server, so the next test can bind the same fixed port. Downloads run on
 * background threads while observer callbacks are seen only after the main looper runs. Each test
 * therefore polls with await, which advances the looper and sleeps in turn until its condition
 * holds.
 */
package com.iflytek.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.iflytek.base.R;
import com.iflytek.download.callback.DownloadCallback;
import com.iflytek.download.callback.DownloadController;
import com.iflytek.download.data.DownloadManager;
import com.iflytek.download.data.DownloadTask;
import com.iflytek.download.factory.DownloadFactory;
import com.iflytek.download.impl.FileDownloader;
import com.iflytek.download.task.DownloadRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The download manager's jobs through DownloadApi, against a LocalFileServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * Bit flags for the last argument of api.download, combined with |; for example SILENT |
     * VISIBLE is 0x9.
     */
    private static final int VISIBLE = 0x1, SILENT = 0x8, WIFI_ONLY = 0x20;
    /**
     * LARGE (0x240000) also has the 0x40000 bit of SMALL set. With a display attached, CONFIRM |
     * SMALL brings up a confirm dialog and LARGE a progress dialog, as the dialog tests expect.
     */
    private static final int CONFIRM = 0x10000, SMALL = 0x40000, LARGE = 0x240000;

    private LocalFileServer server;
    private Context context;
    /**
     * The dl folder under the shadow external storage directory; every download in these tests
     * writes there.
     */
    private String dir;
    private DownloadController controller;
    /**
     * Reassigned by displayOn and by tasksAreReloadedByANewManager, so helpers such as status()
     * always use the helper the test last set.
     */
    private DownloadHelperImpl api;

    /**
     * Records callbacks for one URL: lifecycle events go into log in order, last holds the info
     * from the latest added or status callback, and progress only counts progress calls.
     */
    static class Events extends DownloadTaskCallBack {
        final List<String> log = new ArrayList<>();
        DownloadObserverInfo last;
        int progress;

        @Override public void onAdded(DownloadObserverInfo info) { log.add("added"); last = info; }
        @Override public void onStatusChanged(DownloadObserverInfo info) { log.add("status" + info.getStatus()); last = info; }
        @Override public void onRemoved(DownloadObserverInfo info) { log.add("removed"); }
        @Override public void onProgress(DownloadObserverInfo info) { progress++; }

        /**
         * -99 means no callback yet, so waits on a status can compare safely before onAdded has
         * run.
         */
        int status() { return last == null ? -99 : last.getStatus(); }

    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        File folder = new File(Environment.getExternalStorageDirectory(), "dl");
        folder.mkdirs();
        dir = folder.getPath();
        // Every test starts on Wi-Fi, so WIFI_ONLY tasks may run until a test switches it off.
        setWifi(true);
        // The server binds port 18641 and starts serving at once.
        server = new LocalFileServer(200_000);
        controller = DownloadFactory.createController(context);
        api = (DownloadHelperImpl) DownloadFactory.createHelper(context, controller);
    }

    @After
    public void tearDown() {
        // Tasks are released and their last callbacks drained before the server stops, freeing the
        // fixed port for the next test's server.
        controller.releaseAll();
        idle();
        server.stop();
    }

    /**
     * Replaces the active network with a connected Wi-Fi or mobile one. No broadcast is sent, so
     * tests that need the manager to react send CONNECTIVITY_ACTION themselves.
     */
    private void setWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs 20 ms of queued main-looper work, then sleeps 10 ms of real time so the download
     * threads and the server also make headway.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls the condition, calling idle between checks, and fails with the given label once 20
     * seconds of wall time have passed.
     */
    private static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
        }
    }

    /** Holds the body back, so no progress is on its way while a task is stopped. */
    private void stall() throws InterruptedException {
        // At one second per read of at most 1024 bytes, hardly any data moves. The 200 ms sleep
        // lets a read already under way enter that longer pause before the test stops the task.
        server.delayMs = 1000;
        Thread.sleep(200);
    }

    /**
     * The observer is bound before the download starts so the first callback, onAdded, is
     * captured. name serves both as the URL's file segment and as the title.
     */
    private Events download(String name, int type, int flags) {
        Events events = new Events();
        api.bindObserver(server.url(name), events);
        api.download(type, name, "a test file", server.url(name), dir, flags);
        return events;
    }

    /**
     * Gives -99 when the helper knows no task for the URL, as after removal or before a confirm
     * dialog is accepted.
     */
    private int status(String url) {
        DownloadObserverInfo info = api.getDownloadInfo(url);
        return info == null ? -99 : info.getStatus();
    }

    /**
     * Compares the whole file with the server body, so a missing, repeated or extra byte from a
     * resumed download fails.
     */
    private void assertComplete(String path) throws Exception {
        assertArrayEquals(server.body, Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * Dialogs need an Activity, so the helper is rebuilt on one and given a dialog display; the
     * controller stays the same.
     */
    private Activity displayOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        api = (DownloadHelperImpl) DownloadFactory.createHelper(activity, controller);
        api.setDownloadDisplay(new DownloadDisplayDialog(activity, api));
        return activity;
    }

    /**
     * At 2 ms per 1024-byte read the body needs about 196 reads, so progress callbacks arrive. The
     * name report.bin comes from Content-Disposition, not from the URL, which carries a query
     * string.
     */
    @Test
    public void downloadsWithObserverIntoNameFromContentDisposition() throws Exception {
        server.delayMs = 2;
        Events events = download("report", 1, 0);
        await("finish", () -> events.status() == 4);

        assertEquals("added", events.log.get(0));
        assertTrue(events.log.contains("status2"));
        assertTrue(events.progress > 0);
        assertEquals(new File(dir, "report.bin").getPath(), events.last.getFilePath());
        assertComplete(events.last.getFilePath());
    }

    /**
     * After a partial download stops, resume must ask only for the rest. A file of partial bytes
     * must yield Range bytes=partial- with If-Match set to the ETag, and the joined file must
     * equal the body.
     */
    @Test
    public void stopThenResumeSendsRangeAndIfMatch() throws Exception {
        server.delayMs = 5;
        Events events = download("movie", 1, SILENT);
        await("progress", () -> events.progress > 0);
        stall();
        api.stop(server.url("movie"));
        await("stop", () -> events.status() == 5);
        // Measured after the stop status, so the file no longer grows.
        long partial = new File(events.last.getFilePath()).length();
        assertTrue(partial > 0 && partial < server.body.length);

        server.delayMs = 0;
        api.resume(server.url("movie"));
        await("finish", () -> events.status() == 4);
        Map<String, String> last = server.requests.get(server.requests.size() - 1);
        assertEquals("bytes=" + partial + "-", last.get("range"));
        assertEquals(LocalFileServer.ETAG, last.get("if-match"));
        assertComplete(events.last.getFilePath());
    }

    /**
     * The two downloads make two requests, restartAll adds two more and restart one more, five in
     * all. None carries Range, so every pass starts from byte zero.
     */
    @Test
    public void restartAndRestartAllDownloadAfresh() throws Exception {
        Events a = download("a", 1, 0);
        Events b = download("b", 1, 0);
        await("both", () -> a.status() == 4 && b.status() == 4);

        int eventsA = a.log.size(), eventsB = b.log.size();
        api.restartAll();
        // Waiting on the request count and on a new log entry keeps the earlier status 4 from
        // satisfying this wait too soon.
        await("both again", () -> server.requests.size() == 4 && a.log.size() > eventsA && a.status() == 4
                && b.log.size() > eventsB && b.status() == 4);
        int again = a.log.size();
        api.restart(server.url("a"));
        await("a again", () -> server.requests.size() == 5 && a.log.size() > again && a.status() == 4);

        assertEquals(5, server.requests.size());
        for (Map<String, String> request : server.requests) {
            assertNull(request.get("range"));
        }
        assertComplete(a.last.getFilePath());
    }

    /**
     * Two tasks of type 1 and one of type 2 let each remove variant be told apart from the others.
     */
    @Test
    public void queriesThenRemoveByUrlTypeAndAll() throws Exception {
        Events a = download("a", 1, 0);
        Events b = download("b", 1, 0);
        Events c = download("c", 2, 0);
        await("all", () -> a.status() == 4 && b.status() == 4 && c.status() == 4);

        assertEquals(3, api.getAllDownloadInfos().size());
        assertEquals(4, api.getDownloadInfo(server.url("a")).getStatus());
        List<DownloadObserverInfo> typeOne = api.getDownloadInfo(1);
        assertEquals(2, typeOne.size());
        for (DownloadObserverInfo info : typeOne) {
            assertEquals(1, info.getType());
        }

        String fileA = a.last.getFilePath();
        api.remove(server.url("a"));
        await("a removed", () -> a.log.contains("removed"));
        // Removing by URL also deletes the downloaded file.
        assertFalse(new File(fileA).exists());
        api.remove(2);
        await("c removed", () -> c.log.contains("removed"));
        assertEquals(1, api.getAllDownloadInfos().size());
        api.removeAll();
        await("b removed", () -> b.log.contains("removed"));
        // Once no tasks remain, getAllDownloadInfos gives null rather than an empty list.
        assertNull(api.getAllDownloadInfos());
    }

    /**
     * A task started with flags 0 is not visible. changeVisibility and changeAllVisibility flip
     * it, and the change is only seen later, hence the waits.
     */
    @Test
    public void visibilityOfOneAndOfAll() {
        server.delayMs = 20;
        String url = server.url("slow");
        Events events = download("slow", 1, 0);
        await("running", () -> events.status() == 2 || events.status() == 3);
        assertFalse(api.getDownloadInfo(url).isVisibility());

        api.changeVisibility(url, true);
        await("visible", () -> api.getDownloadInfo(url).isVisibility());
        api.changeAllVisibility(false);
        await("hidden", () -> !api.getDownloadInfo(url).isVisibility());
    }

    /**
     * stopAll treats tasks by their flags: the flags-0 task is removed, while both SILENT tasks
     * stop at status 5.
     */
    @Test
    public void stopAllThenResumeAll() throws Exception {
        server.delayMs = 20;
        Events plain = download("plain", 1, 0);
        Events shown = download("shown", 1, SILENT | VISIBLE);
        Events kept = download("kept", 1, SILENT);
        await("running", () -> plain.progress > 0 && shown.progress > 0 && kept.progress > 0);
        stall();
        api.stopAll();
        await("stopped", () -> plain.log.contains("removed") && shown.status() == 5 && kept.status() == 5);
        setWifi(false);
        Events waiting = download("waiting", 1, WIFI_ONLY); // not started while Wi-Fi is down
        await("waiting", () -> waiting.status() == 1);
        server.delayMs = 0;
        // resumeAll finishes only the SILENT | VISIBLE task. The Wi-Fi-only task that never
        // started is removed, and the SILENT-only task stays stopped.
        api.resumeAll();
        await("shown done, waiting removed", () -> shown.status() == 4 && waiting.log.contains("removed"));
        assertEquals(5, kept.status());
    }

    /**
     * Calls the controller directly with flags 0 and null for the description and one more
     * argument, and checks that the download still finishes without the WIFI_ONLY bit.
     */
    @Test
    public void taskWithoutNetworkBitDownloads() {
        String url = server.url("plain");
        Events events = new Events();
        api.bindObserver(url, events);
        controller.startDownload(1, "plain", null, url, dir, null, 0);
        await("finish", () -> events.status() == 4);
    }

    /**
     * On Linux /dev/full opens, but every write to it fails with no space left. With the resume
     * file linked to it, the downloader must report exactly one error, 801802, and never complete.
     */
    @Test
    public void failedWriteIsAnErrorNotACompletion() throws Exception {
        File partial = new File(dir, "full.tmp"); // a resume file on a full disk
        Files.createSymbolicLink(partial.toPath(), new File("/dev/full").toPath());
        // Copy-on-write because the callbacks may run on the downloader's own thread while the
        // test thread reads the list.
        List<String> heard = new CopyOnWriteArrayList<>();
        FileDownloader downloader = new FileDownloader(1, 1, null);
        downloader.setListener(new DownloadCallback() {
            @Override public void onStart(long total, String mime, String path, String etag, DownloadRequest r) { }
            @Override public void onProgress(long bytes, int percent, DownloadRequest r) { }
            @Override public void onComplete(String path, DownloadRequest r) { heard.add("complete"); }
            @Override public void onError(int code, String message, DownloadRequest r) { heard.add("error" + code); }
        });
        downloader.start(server.url("full"), partial.getPath(), dir, false, null);
        await("result", () -> !heard.isEmpty());
        assertEquals("[error801802]", heard.toString());
    }

    /**
     * An empty URL still produces onAdded first, then ends in status 6 with error 801701 rather
     * than an exception.
     */
    @Test
    public void emptyUrlIsReportedAfterAdded() {
        Events events = new Events();
        api.bindObserver("", events);
        api.download(1, "none", null, "", dir, 0);
        await("error", () -> events.status() == 6);
        assertEquals("added", events.log.get(0));
        assertEquals(801701, events.last.getErrorCode());
    }

    /**
     * CONFIRM | SMALL shows an alert whose positive button carries the confirm text. No task
     * exists until that button is clicked.
     */
    @Test
    public void confirmDialogStartsTheDownload() {
        displayOn();
        String url = server.url("confirmed");
        api.download(1, "Confirm", "Download it?", url, dir, CONFIRM | SMALL);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.button_text_confirm_download),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNull(api.getDownloadInfo(url));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("finish", () -> status(url) == 4);
    }

    /**
     * LARGE shows a progress dialog. Its positive button hides it and makes the running task
     * visible; for a second task, the negative button cancels and removes it.
     */
    @Test
    public void progressDialogHideShowsTaskAndCancelRemovesIt() {
        displayOn();
        server.delayMs = 20;
        String first = server.url("first");
        api.download(1, "First", null, first, dir, LARGE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.button_text_hide_download),
                progress.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        await("running", () -> status(first) == 2 || status(first) == 3);
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("visible", () -> api.getDownloadInfo(first).isVisibility());

        String second = server.url("second");
        api.download(1, "Second", null, second, dir, LARGE);
        await("running", () -> status(second) == 2 || status(second) == 3);
        // Fetched again because the second download shows its own progress dialog.
        progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await("removed", () -> api.getDownloadInfo(second) == null);
    }

    @Test
    public void http404ShowsTheErrorTip() {
        displayOn();
        // /missing lies outside /file/, so the server answers 404.
        String url = "http://127.0.0.1:" + LocalFileServer.PORT + "/missing";
        api.download(1, "Missing", null, url, dir, 0);
        // ProgressDialog is itself an AlertDialog, so the wait goes past the progress dialog shown
        // at start until a plain alert, the error tip, is the latest.
        await("error tip", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.http_error_general), shadowOf(tip).getMessage().toString());
        await("failed task removed", () -> api.getDownloadInfo(url) == null);
    }

    /**
     * A second controller from the factory must reload both tasks with their status, file path,
     * title and type, so task state is kept apart from the controller object.
     */
    @Test
    public void tasksAreReloadedByANewManager() throws Exception {
        Events done = download("done", 1, 0);
        await("done", () -> done.status() == 4);
        server.delayMs = 20;
        Events stopped = download("stopped", 2, SILENT);
        await("running", () -> stopped.progress > 0);
        stall();
        api.stop(server.url("stopped"));
        await("stopped", () -> stopped.status() == 5);

        api = (DownloadHelperImpl) DownloadFactory.createHelper(context, DownloadFactory.createController(context));
        DownloadObserverInfo info = api.getDownloadInfo(server.url("done"));
        assertEquals(4, info.getStatus());
        assertEquals(done.last.getFilePath(), info.getFilePath());
        info = api.getDownloadInfo(server.url("stopped"));
        assertEquals(5, info.getStatus());
        assertEquals("stopped", info.getTitle());
        assertEquals(2, info.getType());
    }

    @Test
    public void wifiOnlyTaskWaitsWhileWifiIsDownAndResumes() throws Exception {
        server.delayMs = 10;
        String url = server.url("wifi");
        Events events = download("wifi", 1, SILENT | WIFI_ONLY);
        await("running", () -> events.progress > 0);
        stall();
        setWifi(false);
        // setWifi alone sends no event; this broadcast is what makes the manager react to the loss
        // of Wi-Fi.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        DownloadManager manager = (DownloadManager) controller;
        // Waits until the manager reports a list of tasks waiting for Wi-Fi; the stopped task must
        // be its first entry, with status 6.
        await("waiting", () -> manager.getWaitingForWifiInfos() != null);
        DownloadTask waiting = manager.getWaitingForWifiInfos().get(0);
        assertEquals(url, waiting.getUrl());
        assertEquals(6, waiting.getStatus());

        server.delayMs = 0;
        setWifi(true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("finish", () -> events.status() == 4);
        // The request after Wi-Fi returns carries a Range header, so the download continued rather
        // than starting over.
        assertTrue(server.requests.get(server.requests.size() - 1).get("range").startsWith("bytes="));
        assertComplete(events.last.getFilePath());
    }
}
