/*
 * Drives IMClientCore through its whole workflow against an in-process ImService and ImPeer
 * clients, plus smaller tests of ConnectManager, MsgTimeoutManager, TokenManager and
 * NetWorkStateMonitor. The main test is one ordered sequence: login, messaging, heartbeat,
 * reconnect, groups, media, sync, download, playback and forced logout each build on what the
 * steps before them leave. Client results come back through small callback classes with volatile
 * fields. Helpers such as ok, send and next poll those fields while idling the main looper, where
 * the client posts its callbacks. Incoming pushes land in a shared queue fed by the message
 * handler's listener.
 */
package com.iflytek.cloud.im.core.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.core.connection.ReconnectCallback;
import com.iflytek.cloud.im.core.constant.FileConstant;
import com.iflytek.cloud.im.core.entity.packet.HttpRequest;
import com.iflytek.cloud.im.core.util.PreferenceStore;
import com.iflytek.cloud.im.entity.User;
import com.iflytek.cloud.im.entity.group.Group;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.entity.msg.SystemMsgContent;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupOperJoinMsg;
import com.iflytek.cloud.im.listener.BuildMsgResultCallback;
import com.iflytek.cloud.im.listener.ResultCallback;
import com.iflytek.cloud.im.listener.SendMessageCallback;
import com.iflytek.cloud.im.listener.SyncListener;
import com.iflytek.cloud.im.record.AudioPlayer;
import com.iflytek.cloud.im.record.PcmRecorder;
import com.iflytek.cloud.im.utils.MessageBuilder;
import com.iflytek.download.DownloadObserverInfo;
import com.sun.net.httpserver.HttpServer;
import com.velnerix.stubs.ImService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Every IMClientCore job against the IM stand-in (stubs/server). The client keeps its state in
 * singletons, so the jobs run in one test, in order; the other party is an ImPeer.
 */
@RunWith(RobolectricTestRunner.class)
public class IMClientCoreTest {
    /**
     * User ids the test works with: ALICE is the client's first user, BOB an online peer, and DAVE
     * a user who stays offline until the client logs in as him near the end.
     */
    static final String ALICE = "alice7", BOB = "bob7", DAVE = "dave7";

    /**
     * Set only in jobsThroughTheService; the helpers and Played read it, so they work only inside
     * that test.
     */
    IMClientCore core;
    ImService service;
    /**
     * Filled by the listener set in the main test; next() drains it and discards messages of other
     * types.
     */
    final BlockingQueue<MessageContent> received = new LinkedBlockingQueue<>();

    /**
     * Each step relies on the logged-in user, the long connection, the stored chat and the files
     * the earlier steps leave, so reordering steps breaks later asserts.
     */
    @Test
    public void jobsThroughTheService() throws Exception {
        // Reported mounted before the client is built; recordings, images and downloads later go
        // under external storage paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = ImService.start();
        Application app = RuntimeEnvironment.getApplication();

        // init: the device token
        core = new IMClientCore(app);
        // The constructor has to leave a device id in SessionManager; an empty one fails here.
        assertFalse(SessionManager.getDid().isEmpty());
        // Set before login so that pushes arriving as soon as the connection opens are captured.
        ImMessageHandler.getInstance().setMsgListener(received::add);

        // importUser: the checks, then login and the long connection
        assertEquals(IMClientError.ERROR_NULL_PARAMETER, error(c -> core.importUser(null, false, "t", c)));
        assertEquals(IMClientError.ERROR_NULL_PARAMETER,
                error(c -> core.importUser(new User(ALICE, "Alice", null, null), false, "", c)));
        assertEquals(ALICE, ok(c -> core.importUser(new User(ALICE, "Alice", null, null), false, "tk", c)));
        // The peers use the app id the client got at login, so they reach the same users.
        String appid = SessionManager.getAppId();
        ImPeer bob = new ImPeer(BOB, appid).login();
        // DAVE is only imported, never logged in here, so messages to him wait on the service
        // until he syncs them.
        new ImPeer(DAVE, appid).api("user/import.do", new JSONObject());
        // True means the long connection is up after importUser.
        assertTrue(this.<Boolean>ok(core::checkOnlineState));
        avControlWithoutListener();

        // a text to a user who is online, and one back
        assertTrue(send(MessageBuilder.buildTextMsgcontent(BOB, "hello bob", false, 0, null)) > 0);
        // The text sits under msg.text in the body of the push the peer reads.
        assertEquals("hello bob", bob.next(1, 1).getJSONObject("msg").getString("text"));
        // the service refuses a message to a user it does not know: the ack's status is the error
        assertEquals(ImService.RET_NO_USER,
                sendError(MessageBuilder.buildTextMsgcontent("nobody7", "hello?", false, 0, null)));
        bob.sendText(ALICE, "hi alice");
        CommonMsgContent in = next(CommonMsgContent.class);
        assertEquals(BOB, in.getSender());
        assertEquals("hi alice", new JSONObject(in.getMsgBody()).getString("text"));

        // read receipt: bob is told alice read up to that message
        core.sendReadReceiptFor(in, 5000);
        JSONObject read = bob.next(1, 4);
        assertEquals(ALICE, read.getString("from"));
        assertEquals(in.getSeqID(), read.getLong("updateID"));

        // heartbeat: the alarm sends 'S' once nothing was sent for a quarter interval (15 s)
        int beats = service.heartbeats(ALICE);
        // Sleeping just past 15 s with nothing sent makes the alarm broadcast below the one that
        // triggers a heartbeat.
        Thread.sleep(15500);
        app.sendBroadcast(new Intent("IM_ALARM_ACTION"));
        await(() -> service.heartbeats(ALICE) > beats);
        // a message to a group that does not exist, under bob's id, is refused and kept in bob's chat
        assertEquals(ImService.RET_NO_GROUP,
                sendError(MessageBuilder.buildTextMsgcontent(BOB, "no such group", true, 0, null)));

        // reconnect after the service drops the socket
        service.dropConnections(ALICE);
        // Checked right after the drop, the state must be offline; the await that follows gives
        // the client at least ten seconds of looper turns to reconnect by itself.
        assertFalse(this.<Boolean>ok(core::checkOnlineState));
        await(() -> this.<Boolean>ok(core::checkOnlineState));
        // Sending works again over the new connection, and the peer receives it.
        assertTrue(send(MessageBuilder.buildTextMsgcontent(BOB, "back", false, 0, null)) > 0);
        assertEquals("back", bob.next(1, 1).getJSONObject("msg").getString("text"));
        // the local store lists bob's chat in the order it was sent, whatever the service stamped
        List<String> chat = new ArrayList<>();
        // The text to the unknown user is absent because it belongs to another conversation, while
        // the one refused for an unknown group is here since it was built with BOB as receiver.
        for (MessageContent m : DatabaseManager.getInstance().getMessagesByConversation(BOB)) {
            chat.add(new JSONObject(((CommonMsgContent) m).getMsgBody()).getString("text"));
        }
        assertEquals(Arrays.asList("hello bob", "hi alice", "no such group", "back"), chat);

        groups(bob);

        // recording, then image and audio messages uploaded through cloud storage, to dave
        File dir = app.getExternalFilesDir(null);
        Recorded rec = new Recorded();
        core.setRecordPath(dir.getPath());
        core.startRecording("voice", rec);
        await(() -> rec.started);
        // A short recording window so the file holds some samples; its length is checked to be
        // above zero.
        Thread.sleep(300);
        core.stopRecording();
        await(() -> rec.path != null);
        byte[] pcm = Files.readAllBytes(new File(rec.path).toPath());
        assertTrue(pcm.length > 0);
        File png = new File(dir, "pic.png");
        // Any bytes serve for the image: the downloaded copy is later compared byte for byte with
        // these.
        byte[] image = "not really a png, but bytes".getBytes();
        Files.write(png.toPath(), image);
        assertTrue(send(MessageBuilder.buildTextMsgcontent(DAVE, "for dave", false, 0, null)) > 0);
        // Image and audio builds are asynchronous; built() waits for the content before it is
        // sent, and a build error fails the test.
        assertTrue(send(built(c -> MessageBuilder.buildImgMsgContent(DAVE, png.getPath(), false, null, c))) > 0);
        assertTrue(send(built(c -> MessageBuilder.buildAudioMsgContent(DAVE, rec.path, false, 0, null, c))) > 0);

        // stopSync drops the long connection: sending then fails
        core.stopSync();
        // After stopSync the send fails with the no-connection code instead of timing out;
        // importUser on the next line restores the connection.
        assertEquals(IMClientError.ERROR_NO_CONNECT_TO_SERVER,
                sendError(MessageBuilder.buildTextMsgcontent(BOB, "lost", false, 0, null)));
        assertEquals(ALICE, ok(c -> core.importUser(new User(ALICE, "Alice", null, null), false, "tk", c)));

        // logout, then log in as dave and sync what came while he was away
        assertEquals(ALICE, this.<String>ok(c -> core.logout(c, false)));
        assertEquals(DAVE, ok(c -> core.importUser(new User(DAVE, "Dave", null, null), false, "peer-token", c)));
        // The list itself is ignored; only a successful answer is required.
        ok(core::getGroupList);
        Synced synced = new Synced();
        // Synced keeps the array handed to onMessages.
        core.syncMessages(synced);
        await(() -> synced.messages != null);
        CommonMsgContent[] got = new CommonMsgContent[3];
        for (MessageContent m : synced.messages) {
            // Indexed by message type: the asserts read index 0 as the text, 1 as the image and 2
            // as the audio, so a type outside 0 to 2 would throw here.
            got[((CommonMsgContent) m).getMsgType()] = (CommonMsgContent) m;
        }
        assertEquals("for dave", new JSONObject(got[0].getMsgBody()).getString("text"));

        // download the received image and audio, as on a device that has no copy
        for (String path : new String[]{FileConstant.getPathImg(), FileConstant.getPathAudio()}) {
            // Emptying both local folders makes downloadFile fetch from storage instead of finding
            // a local copy.
            for (File f : new File(path).listFiles()) {
                f.delete();
            }
        }
        DownloadObserverInfo img = ok(c -> core.downloadFile(got[1], true, c));
        assertArrayEquals(image, Files.readAllBytes(new File(img.getFilePath()).toPath()));
        DownloadObserverInfo audio = ok(c -> core.downloadFile(got[2], true, c));
        byte[] decoded = Files.readAllBytes(new File(audio.getFilePath()).toPath());
        // The downloaded audio is the recording's length rounded up to a multiple of 640; for
        // example 1000 PCM bytes give (1000 + 639) / 640 = 2, times 640, so 1280.
        assertEquals((pcm.length + 639) / 640 * 640, decoded.length);

        // playback of the decoded audio, paused as it starts; resumed it plays to the end, stopped not
        Played played = new Played();
        // Played pauses inside onStarted, so each play records started and then paused.
        core.startPlay(audio.getFilePath(), played);
        await(() -> played.events.contains("paused"));
        core.resumePlay();
        await(() -> played.events.contains("resumed") && played.events.contains("completed"));
        // Exactly started, paused, resumed and completed, and no error.
        assertEquals(4, played.events.size());
        Played stopped = new Played();
        core.startPlay(audio.getFilePath(), stopped);
        await(() -> stopped.events.contains("paused"));
        core.stopPlay();
        // The short sleep leaves time for any late event; after stopPlay the list must stay at
        // started and paused.
        Thread.sleep(200);
        assertEquals(Arrays.asList("started", "paused"), stopped.events);

        // a forced logout: dave signs in on another phone, the service sends a system message
        new ImPeer(DAVE, appid).login();
        assertEquals(DAVE, next(SystemMsgContent.class).getReceiver());
        // After that forced logout the client refuses to send, with the login-parameter code.
        assertEquals(IMClientError.ERROR_LOGIN_PARAMETER,
                sendError(MessageBuilder.buildTextMsgcontent(BOB, "gone", false, 0, null)));
    }

    /** Every group operation, with the notices the members get by push. */
    private void groups(ImPeer bob) throws Exception {
        // A group of type 1: BOB's join becomes a request pushed to the owner, which the client
        // approves.
        String g1 = ok(c -> core.createGroup(map("gname", "team7", "type", "1"), c));
        bob.api("group/join.do", new JSONObject().put("gid", g1));
        GroupOperJoinMsg ask = next(GroupOperJoinMsg.class);
        assertEquals(BOB, ask.getApplicant());
        asAlice(c -> core.handleGroupRequest(ask, true, c));
        Group info = ok(c -> core.getGroupInfo(map("gid", g1), c));
        // The member list shows the owner first, then BOB once his request is approved.
        assertEquals(Arrays.asList(ALICE, BOB), info.getMemeber());

        assertTrue(send(MessageBuilder.buildTextMsgcontent(g1, "hi team", true, 0, null)) > 0);
        // The group message reaches BOB with the group id as to and his own id as sendee.
        JSONObject toGroup = bob.next(1, 1);
        assertEquals(g1, toGroup.getString("to"));
        assertEquals(BOB, toGroup.getString("sendee"));

        // Values here are Objects, unlike map(): managers is passed as a list, while kickGroupers
        // and addMemberToGroup take members as a JSON array string.
        Map<String, Object> mgr = new HashMap<>();
        mgr.put("gid", g1);
        mgr.put("managers", Arrays.asList(BOB));
        asAlice(c -> core.appointGroupManager(mgr, c));
        assertEquals(ALICE, bob.next(2, 9).getString("operator"));
        // The appointment shows in the group info before it is undone.
        assertEquals(Arrays.asList(BOB), this.<Group>ok(c -> core.getGroupInfo(map("gid", g1), c)).getManagers());
        asAlice(c -> core.removeGroupManager(mgr, c));
        assertEquals(g1, bob.next(2, 10).getString("gid"));
        asAlice(c -> core.kickGroupers(map("gid", g1, "members", "[\"" + BOB + "\"]"), c));
        assertEquals(BOB, bob.next(2, 7).getString("kicked"));

        // A second group, of type 0, where the owner adds BOB directly, then hands ownership to
        // him and leaves.
        String g2 = ok(c -> core.createGroup(map("gname", "talk7", "type", "0"), c));
        asAlice(c -> core.addMemberToGroup(map("gid", g2, "members", "[\"" + BOB + "\"]", "type", "0"), c));
        assertEquals(ALICE, bob.next(2, 1).getString("inviter"));
        asAlice(c -> core.transferGroupOwner(map("gid", g2, "owner", BOB), c));
        assertEquals(ALICE, bob.next(2, 11).getString("oldOwner"));
        asAlice(c -> core.exitGroup(map("gid", g2), c));
        assertEquals(ALICE, bob.next(2, 6).getString("exitMember"));

        // BOB creates this group through the service API, so the client's join request is pushed
        // to him as owner.
        String g3 = bob.api("group/create.do", new JSONObject().put("gname", "bobs7").put("type", 1)).getString("gid");
        asAlice(c -> core.joinGroup(map("gid", g3), c));
        assertEquals(ALICE, bob.next(2, 2).getString("applicant"));

        // Only g1 is left on the client's list: its user left g2, and its join of g3 is not
        // approved in this test.
        List<Group> mine = ok(core::getGroupList);
        assertEquals(1, mine.size());
        assertEquals(g1, mine.get(0).getGid());
        // Search by name finds BOB's group with him as owner.
        List<Group> found = ok(c -> core.searchGroup("bobs7", c));
        assertEquals(BOB, found.get(0).getOwner());
        asAlice(c -> core.removeGroup(map("gid", g1), c));
        // After removing g1 the group list is empty.
        assertTrue(this.<List<Group>>ok(core::getGroupList).isEmpty());
    }

    /** An audio/video control message while no listener for it is set (it is optional) is dropped. */
    private void avControlWithoutListener() {
        // Fed straight to the handler as a push request, bypassing the connection; idle() then
        // runs whatever the handler posted to the main looper.
        ImMessageHandler.getInstance().onMsgArrived(HttpRequest.post("/push",
                "{\"serviceType\":3,\"cmd\":1,\"content\":{\"from\":\"" + BOB + "\"}}"));
        idle();
    }

    /** disconnect before any connect, and once more after a disconnect, does nothing. */
    @Test
    public void disconnectWithoutAConnection() throws Exception {
        // The service is started for the connect below; the first disconnect comes before any
        // connect.
        ImService.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.init(app);
        ConnectManager manager = new ConnectManager(app, "http://im.messaging.example:1208/im/v1/pushnode.do");
        manager.disconnect();
        // A blocking queue carries the result across threads; poll waits up to 10 s, and a null
        // would fail the assert.
        BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
        manager.connect(new ReconnectCallback() {
            public void onSuccess() {
                connected.add(true);
            }

            public void onFailure(int code) {
                connected.add(false);
            }
        });
        assertEquals(Boolean.TRUE, connected.poll(10, TimeUnit.SECONDS));
        // Two disconnects in a row after a successful connect; neither may throw, and the manager
        // ends disconnected.
        manager.disconnect();
        manager.disconnect();
        assertFalse(manager.isConnected());
    }

    /** Cancelling a send's timeout that is already cancelled does nothing. */
    @Test
    public void cancellingACancelledTimeout() {
        // init comes before schedule; the one-minute timeout is far beyond the test, so nothing
        // expires before the cancels.
        MsgTimeoutManager timeouts = new MsgTimeoutManager();
        timeouts.init();
        MessageContent m = new CommonMsgContent();
        List<MessageContent> expired = new ArrayList<>();
        timeouts.schedule(m, 60000, expired::add);
        timeouts.cancel(m);
        // The second cancel finds nothing scheduled for the message and must leave expired empty.
        timeouts.cancel(m);
        assertTrue(expired.isEmpty());
    }

    /** A token request the gateway refuses but the retry at its address answers is one success. */
    @Test
    public void tokenRetryAnswersOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.init(app);
        // SessionManager holds shared static values; they are saved here and restored in finally
        // so the token request does not leak into other tests.
        String did = SessionManager.getDid(), sid = SessionManager.getSid(), appId = SessionManager.getAppId();
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back through getAddress for the URL.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/login.do", ex -> {
            // The first request gets ret 1, a refusal; every later one gets ret 0 with a device id
            // and session id.
            byte[] out = (asked.getAndIncrement() == 0 ? "{\"ret\":1}"
                    : "{\"ret\":0,\"did\":\"d24\",\"sid\":\"s24\"}").getBytes();
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        gateway.start();
        List<String> heard = new ArrayList<>();
        try {
            new TokenManager(app, "http://im-gateway.example:" + gateway.getAddress().getPort() + "/login.do")
                    .requestToken("app24", new TokenManager.TokenCallback() {
                        public void onTokenSuccess(String d, String s) {
                            heard.add(d + " " + s);
                        }

                        public void onTokenFailure() {
                            heard.add("failure");
                        }
                    });
            // Checked with no wait, so requestToken must run its retry and callback before it
            // returns; exactly one success and no failure are expected.
            assertEquals(Arrays.asList("d24 s24"), heard);
            // The new session id is stored in SessionManager.
            assertEquals("s24", SessionManager.getSid());
        } finally {
            gateway.stop(0);
            SessionManager.setDid(did);
            SessionManager.setSid(sid);
            SessionManager.setAppId(appId);
        }
    }

    /**
     * Started with no network, the monitor reports the first connection that comes up; destroyed,
     * it no longer listens.
     */
    @Test
    public void networkMonitorAfterAStartWithoutNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<String> heard = new ArrayList<>();
        // The listener is static and set before the service exists.
        NetWorkStateMonitor.setListener(() -> heard.add("connected"));
        // No active network when the monitor is created, so the first broadcast reports nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        ServiceController<NetWorkStateMonitor> monitor = Robolectric.buildService(NetWorkStateMonitor.class).create();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Now a connected Wi-Fi network; the second broadcast must produce exactly one report.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(Arrays.asList("connected"), heard);
        monitor.destroy();
        // After destroy, no receiver is registered for the connectivity action.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    // ---- waiting on the client's callbacks ----

    static final class Call<T> implements ResultCallback<T> {
        /**
         * volatile because the client may call back on a thread other than the test's; done is
         * written after value or error, so a reader that sees done also sees the result.
         */
        volatile T value;
        volatile Integer error;
        volatile boolean done;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(int code) {
            error = code;
            done = true;
        }
    }

    static final class Sent extends SendMessageCallback<String> {
        /**
         * Null until the ack arrives; send() waits for either field, sendError() only for error.
         */
        volatile Long seq;
        volatile Integer error;

        @Override
        public void onSuccess(String id, long seqId) {
            seq = seqId;
        }

        @Override
        public void onFaile(String id, int code) {
            error = code;
        }
    }

    static final class Built implements BuildMsgResultCallback<CommonMsgContent> {
        volatile CommonMsgContent content;

        @Override
        public void onSuccess(CommonMsgContent build) {
            content = build;
        }

        @Override
        public void onError(Object build, int code) {
            // A failed build throws on whichever thread delivers the callback.
            throw new AssertionError("build failed " + code);
        }
    }

    static final class Recorded implements PcmRecorder.PcmRecordListener {
        /**
         * Set from onRecordStarted; a failed start leaves it false and the await times out.
         */
        volatile boolean started;
        volatile String path;

        public void onError(int what) {
        }

        public void onRecordFinished(String path) {
            this.path = path;
        }

        public void onRecordBuffer(int size, double dValue) {
        }

        public void onRecordStarted(boolean ok) {
            started = ok;
        }
    }

    static final class Synced implements SyncListener {
        /**
         * Null until onMessages, which delivers all synced messages in one call.
         */
        volatile MessageContent[] messages;

        public void onMessages(MessageContent... message) {
            messages = message;
        }

        public void onFailed(String msg, int code) {
            throw new AssertionError("sync failed " + code);
        }
    }

    /** Pauses the player as soon as it starts. */
    final class Played implements AudioPlayer.PlayerListener {
        /**
         * Copy-on-write because the player's callbacks and the test thread use the list at once.
         */
        final List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();

        public void onStarted() {
            events.add("started");
            // Pausing inside onStarted gives the test a known paused state from which to resume or
            // stop.
            core.pausePlay();
        }

        public void onPaused() {
            events.add("paused");
        }

        public void onResumed() {
            events.add("resumed");
        }

        public void onCompleted() {
            events.add("completed");
        }

        public void onError(int errorCode) {
            events.add("error");
        }
    }

    <T> T ok(Consumer<Call<T>> job) {
        Call<T> c = new Call<>();
        // Runs the job, turns the looper until either callback fires, then fails on any error code
        // and returns the success value, which may be null.
        job.accept(c);
        await(() -> c.done);
        assertNull("error " + c.error, c.error);
        return c.value;
    }

    /** Group operations answer with the current user. */
    void asAlice(Consumer<Call<String>> job) {
        assertEquals(ALICE, ok(job));
    }

    /**
     * Counterpart of ok: requires an error and returns its code, so a success fails assertNotNull.
     */
    int error(Consumer<Call<String>> job) {
        Call<String> c = new Call<>();
        job.accept(c);
        await(() -> c.done);
        assertNotNull(c.error);
        return c.error;
    }

    long send(MessageContent content) {
        Sent s = new Sent();
        // Five-second send timeout; the returned seq is the sequence id from the ack.
        core.sendContent(content, 5000, s);
        await(() -> s.seq != null || s.error != null);
        assertNull("error " + s.error, s.error);
        return s.seq;
    }

    int sendError(MessageContent content) {
        Sent s = new Sent();
        // Shorter timeout, and it waits only for an error, so a send that succeeds ends in the
        // await timeout.
        core.sendContent(content, 2000, s);
        await(() -> s.error != null);
        return s.error;
    }

    CommonMsgContent built(Consumer<Built> build) {
        Built b = new Built();
        build.accept(b);
        await(() -> b.content != null);
        return b.content;
    }

    <M> M next(Class<M> type) {
        // Up to 500 polls; only an empty poll turns the looper and sleeps, so messages of other
        // types are consumed and dropped without waiting.
        for (int i = 0; i < 500; i++) {
            MessageContent m = received.poll();
            if (m == null) {
                idle();
            } else if (type.isInstance(m)) {
                return type.cast(m);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Runs the main looper (where the client posts its callbacks) until the condition holds. */
    static void await(BooleanSupplier condition) {
        // 500 rounds, each idle sleeping 20 ms, give at least ten seconds before the timeout.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            idle();
        }
        throw new AssertionError("timed out");
    }

    static void idle() {
        // Runs the tasks already posted to the main looper, then sleeps so background threads can
        // progress.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Reads key and value pairs; a repeated key keeps the later value, and an odd count throws
        // on the last key.
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }
}
