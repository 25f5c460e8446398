/*
 * Runs the client side of an instant-messaging SDK. It sets up storage, a network service and the
 * connection and message handlers, then obtains a device token. After that it handles login,
 * logout, sending messages and read receipts, message sync, group administration, file download
 * and audio record and playback. Most server calls follow one pattern: check the login state and
 * the network, then on a new thread build an HttpRequest with RequestBuilder, run it through
 * HttpClientUtil, read the integer "ret" field and report through SessionManager.postSuccess or
 * postError. Shared state lives in SessionManager statics and in the per-user DatabaseManager
 * created by importUser. The order matters: the constructor blocks until the token step settles,
 * importUser must come before the methods guarded by checkLoginState, and getGroupList must set
 * groupList before syncMessages can fetch anything.
 */
package com.iflytek.cloud.im.core.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.text.TextUtils;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.core.constant.FileConstant;
import com.iflytek.cloud.im.core.entity.RequestBuilder;
import com.iflytek.cloud.im.core.entity.packet.HttpRequest;
import com.iflytek.cloud.im.core.entity.packet.Packet;
import com.iflytek.cloud.im.core.environment.DeviceEnvironment;
import com.iflytek.cloud.im.core.exception.HttpException;
import com.iflytek.cloud.im.core.util.AppKeyReader;
import com.iflytek.cloud.im.core.util.DeviceUtil;
import com.iflytek.cloud.im.core.util.FileUtil;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.util.device.NetworkUtils;
import com.iflytek.cloud.im.core.util.PreferenceStore;
import com.iflytek.cloud.im.core.util.StringUtil;
import com.iflytek.cloud.im.core.util.ThreadPoolManager;
import com.iflytek.cloud.im.core.util.http.HttpClientUtil;
import com.iflytek.cloud.im.entity.User;
import com.iflytek.cloud.im.entity.group.Group;
import com.iflytek.cloud.im.entity.msg.AttachmentMsg;
import com.iflytek.cloud.im.entity.msg.AudioMsg;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupMsgContent;
import com.iflytek.cloud.im.entity.msg.ImMessage;
import com.iflytek.cloud.im.entity.msg.ImageMsg;
import com.iflytek.cloud.im.entity.msg.MessageConstant;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.entity.msg.OtherSideReadedNotifyMsg;
import com.iflytek.cloud.im.entity.msg.PostRltVoice;
import com.iflytek.cloud.im.entity.msg.TipMsg;
import com.iflytek.cloud.im.entity.msg.VideoMsg;
import com.iflytek.cloud.im.listener.ResultCallback;
import com.iflytek.cloud.im.listener.SendMessageCallback;
import com.iflytek.cloud.im.listener.SyncListener;
import com.iflytek.cloud.im.record.AudioPlayer;
import com.iflytek.cloud.im.record.PcmRecorder;
import com.iflytek.cloud.im.record.Range;
import com.iflytek.cloud.im.utils.MessageBuilder;
import com.iflytek.cloud.im.utils.ParseMsg;
import com.iflytek.cloud.storage.CloudStorage;
import com.iflytek.download.DownloadObserverInfo;
import com.iflytek.download.DownloadTaskCallBack;
import com.iflytek.sunflower.FlowerCollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MsgArrivalHandler so that the connection layer can deliver packets and connection events
 * through the overrides below; init hands this instance to ConnectManagerCore.init for that
 * purpose.
 */
public class IMClientCore extends MsgArrivalHandler {
    private Context context;
    /**
     * Created lazily by startRecording and set back to null by releaseRecorder, so at most one
     * recorder is held at a time.
     */
    private PcmRecorder recorder = null;
    /**
     * Replaced on every startPlay; resumePlay, pausePlay and stopPlay return without effect while
     * it is null.
     */
    private AudioPlayer audioPlayer = null;
    /**
     * Built once in init with the app key; downloadFile sets its download path on this shared
     * instance before each download.
     */
    private CloudStorage cloudStorage;
    /**
     * Holds the most recent sync thread. onConnectionClosed starts a resync only when this thread
     * exists and has finished, so no automatic resync happens before the first syncMessages call
     * while online.
     */
    private Thread syncThread;
    /**
     * Stamped only after a sync has delivered messages; onConnectionClosed compares it with the
     * current time so that resyncs are at least 10 seconds apart.
     */
    private long lastSyncTime;
    /**
     * Null until getGroupList runs online, which sets it to an empty list at once and to the
     * fetched groups on success; fetchSyncMessages returns null while it is still null.
     */
    private List<Group> groupList;
    /**
     * A new instance is created on each requestToken call, so no token state is carried in this
     * field between calls.
     */
    private TokenManager tokenManager;
    /**
     * Static and volatile because a pool thread writes it from the token callback while the
     * constructing thread polls it. Only the two callbacks change it, so once it is 0 or 1, later
     * instances pass the wait loop at once.
     */
    private static volatile int initState = -1; //-1表示初始化中，0表示初始化失败，1表示初始化成功

    /**
     * Runs init and then blocks the calling thread until the token callback reports success or
     * failure. The callback is an anonymous TokenCallback that copies the result into
     * SessionManager and sets initState.
     */
    public IMClientCore(Context context) {
        this.context = context;
        init(new TokenManager.TokenCallback() {
            @Override
            public void onTokenSuccess(String did, String sid) {
                //本地设置sid deviceId 和did
                SessionManager.setDeviceId(did);
                SessionManager.setDid(did);
                SessionManager.setSid(sid);
                initState = 1;
            }

            @Override
            public void onTokenFailure() {
                // On failure, did, device id and sid are all set to empty strings. Empty values
                // make checkLoginState ask for a token again on the next guarded call.
                LogDebug.e("IMClientCore", "IM init failed,please try again");
                //本地设置sid deviceId 和did
                SessionManager.setDeviceId("");
                SessionManager.setDid("");
                SessionManager.setSid("");
                initState = 0;
            }
        });


        //线程阻塞，直到token请求成功或者失败
        while (initState == -1) {
            try {
                // Polls every 200 ms instead of waiting on a lock. It ends as soon as either
                // callback changes initState; with a cached token, requestToken calls
                // onTokenSuccess on the pool thread almost at once.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                LogDebug.d("IMClientCore", "InterruptedException happened");
                // An interrupt ends the wait early, leaving initState at -1; the token request
                // keeps running on the pool thread and may still set it later.
                break;
            }
        }
    }

    private String getAppKey() {
        // Read through AppKeyReader on every call; nothing is cached here, so importUser and
        // requestToken always see the current value.
        return AppKeyReader.getAppKey(context);
    }

    @Override
    public void onArrived(Packet msg) {
        // Every incoming packet goes to the ImMessageHandler singleton, which init prepared with
        // the application context.
        ImMessageHandler.getInstance().onMsgArrived(msg);
    }

    @Override
    public void onConnectionSuccessful() {
        super.onConnectionSuccessful();
        // The parent handler runs first, then the login on the long connection starts through
        // ConnectManagerCore.
        ConnectManagerCore.getInstance().login();
    }

    @Override
    public void onConnectionClosed() {
        super.onConnectionClosed();
        // The resync needs an earlier sync thread that has ended; a sync that is still running or
        // has never started suppresses it.
        if (syncThread != null && !syncThread.isAlive()) {
            long time = System.currentTimeMillis();
            // Resyncs only when the last delivered sync is more than 10 seconds old. Example:
            // lastSyncTime 4 seconds ago gives 4000, which is not above 10000, so nothing happens;
            // 12 seconds ago gives 12000 and a sync starts.
            if (time - lastSyncTime > 10 * 1000) {
                //start sync
                syncMessages(new SyncListener() {
                    @Override
                    public void onMessages(final MessageContent... message) {
                        for (MessageContent m : message) {
                            LogDebug.e("IMClientCore", "reconnectSuccess and save msg");
                            // Each message from the resync is handed one by one to
                            // ImMessageHandler.dispatchMsg; a failed resync is only logged.
                            ImMessageHandler.getInstance().dispatchMsg(m);
                        }
                    }

                    @Override
                    public void onFailed(String errorMsg, int errorId) {
                        LogDebug.e("IMClientCore", "sync msg failed after reconnect success");
                    }
                });
            }
        }
    }

    @Override
    public void onConnectionClosedOnError(Exception e) {
        super.onConnectionClosedOnError(e);
        //失败
        for (ImMessage message : new ArrayList<ImMessage>(SessionManager.pendingMessages)) {
            // Iterates over a copy because each pass removes the current message from
            // pendingMessages. Every pending message is dropped, and its registered send callback,
            // found by the client message id, is told ERROR_NETWORK.
            SessionManager.pendingMessages.remove(message);
            try {
                MessageContent content = ParseMsg.parse2CommonContent(message.getContent());
                SendMessageCallback callback = SessionManager.sendCallbacks.get(content.getCMsgID());
                if (callback != null) {
                    // The callback is removed from sendCallbacks before the failure is posted, so
                    // it is not found again under the same client message id.
                    SessionManager.sendCallbacks.remove(content.getCMsgID());
                    SessionManager.postSendFailure(callback, IMClientError.ERROR_NETWORK,
                            content.getCMsgID());
                }
            } catch (JSONException e1) {
                // When the stored content cannot be parsed, the message has already left the
                // pending list but no callback is told.
                e1.printStackTrace();
            }
        }
    }

    private void init(final TokenManager.TokenCallback callback) {
        // Order of setup: preferences and device environment first, then cloud storage keyed by
        // the app key, the network state service, file paths, the connection manager with this
        // handler and the message handler. Only then is the token requested, on
        // ThreadPoolManager's executor, so the constructor's wait loop never does the HTTP work
        // itself.
        LogDebug.w("IMClientCore", "init start");
        PreferenceStore.init(context);
        DeviceEnvironment.getInstance(context);
        cloudStorage = CloudStorage.createCloudStorage(this.context, AppKeyReader.getAppKey(this.context));
        startNetworkService();
        FileConstant.init(context);
        ConnectManagerCore.init(context, this);
        ImMessageHandler.init(this.context);
        ThreadPoolManager.executor.execute(new Runnable() {
            @Override
            public void run() {
                requestToken(callback);
            }
        });

    }

    private void startNetworkService() {
        // Starts the service by action name but limits the intent to this application's package,
        // which newer Android versions require for service intents.
        Intent networkIntent = new Intent();
        networkIntent.setPackage(context.getPackageName());
        networkIntent.setAction("NetworkStateChangeService");
        context.startService(networkIntent);
    }

    /**
     * 请求初始化token，已有token时直接回调成功
     */
    private void requestToken(final TokenManager.TokenCallback callback) {
        // Builds a fresh TokenManager. Without a stored token it requests one with the app key and
        // reports a "token" event through FlowerCollector. With a token it passes the stored did
        // and sid to onTokenSuccess directly on the calling thread.
        tokenManager = new TokenManager(context, "http://im-gateway.example/login.do");

        if (!tokenManager.hasToken()) {
            tokenManager.requestToken(getAppKey(), callback);
            FlowerCollector.onEvent(context, "token");
        } else {
            callback.onTokenSuccess(tokenManager.getDid(), tokenManager.getSid());
        }
    }

    /**
     * 登录
     */
    public void importUser(final User user, final boolean autoLogin, final String token, final ResultCallback callback) {
        // Logs a user in. It checks the arguments, records the uid and opens its database, fills
        // the app id, stores the token, and then on a new thread imports the user over HTTP and
        // continues with loginRequest. A null user and a user with an empty uid both give
        // ERROR_NULL_PARAMETER, and that error goes straight to callback.onError rather than
        // through SessionManager.postError.
        final String uid = user != null ? user.getUid() : null;
        if (null == user || TextUtils.isEmpty(uid)) {
            callback.onError(IMClientError.ERROR_NULL_PARAMETER);
            return;
        }
        // The current user id and the per-user database are set before the app id and token
        // checks, so they stay set even when a later check returns early.
        SessionManager.setCurrentUserId(uid);
        DatabaseManager.createInstance(this.context, uid);
        // The app id is filled from the app key only when it is missing. If the key is empty too,
        // the method only logs and returns, and the callback is never called.
        if (TextUtils.isEmpty(SessionManager.getAppId())) {
            SessionManager.setAppId(getAppKey());
            if (TextUtils.isEmpty(SessionManager.getAppId())) {
                LogDebug.e("IMClientCore", "appid is null");
                return;
            }
        }
        // A missing did triggers another token request whose callbacks do nothing.
        // SessionManager's did, device id and sid are therefore not updated by this call, and
        // login goes on without waiting.
        if (TextUtils.isEmpty(SessionManager.getDid())) {
            LogDebug.d("IMClientCore", "did is null, now is getting did");
            requestToken(new TokenManager.TokenCallback() {
                @Override
                public void onTokenSuccess(String s, String s1) {

                }

                @Override
                public void onTokenFailure() {

                }
            });
        }

        // The token must be non-empty; it is stored in SessionManager only after this check and
        // before the worker thread starts.
        if (TextUtils.isEmpty(token)) {
            SessionManager.postError(callback, IMClientError.ERROR_NULL_PARAMETER);
            return;
        }

        SessionManager.setToken(token);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Collects either the raw import response or an error code for the "login" event
                // sent at the end. An empty response returns before that event is sent.
                HashMap<String, String> mMap = new HashMap<String, String>();
                try {
                    HttpRequest mRequest = RequestBuilder.buildImportUserRequest(user);
                    String resp = HttpClientUtil.execute(mRequest);
                    if (TextUtils.isEmpty(resp)) {
                        callback.onError(IMClientError.ERROR_NULL_HTTP_RESP);
                        return;
                    }
                    JSONObject obj = new JSONObject(resp);
                    mMap.put("login_info", resp);
                    // If the body has no "ret", this default makes the reply count as a failure
                    // with ERROR_NULL_HTTP_RESP.
                    int ret = IMClientError.ERROR_NULL_HTTP_RESP;
                    if (obj.has("ret")) {
                        ret = obj.getInt("ret");
                    }

                    // Three codes all go on to login: success, an already imported user, and
                    // ERROR_TOKEN. Example: ret equal to USER_HAS_IMPORTED calls loginRequest; any
                    // other code is posted as the error and recorded as "login_error".
                    if (ret == IMClientError.SERVER_SUCCESS || ret == IMClientError.USER_HAS_IMPORTED
                            || ret == IMClientError.ERROR_TOKEN) {
                        // loginRequest runs synchronously on this worker thread, so the login
                        // request follows the import without blocking the caller.
                        loginRequest(uid, autoLogin, token, callback);
                    } else {
                        mMap.put("login_error", String.valueOf(ret));
                        SessionManager.postError(callback, ret);
                    }
                } catch (HttpException e) {
                    mMap.put("login_error", e.getCause().toString());
                    SessionManager.postError(callback, IMClientError.ERROR_HTTP_REQUEST);
                } catch (JSONException e) {
                    // String.valueOf accepts a null cause, so this path records "null" instead of
                    // throwing.
                    mMap.put("login_error", String.valueOf(e.getCause()));
                    SessionManager.postError(callback, IMClientError.ERROR_JSON_SERVER);
                }
                FlowerCollector.onEvent(context, "login", mMap);
            }
        }).start();
    }

    /**
     * 请求登录，成功后建立长连接
     */
    private void loginRequest(final String uid, boolean autoLogin, String token, final ResultCallback<String> callback) {
        // Called only from importUser's worker thread. It checks the network and sends the login
        // request with the device form factor and the autoLogin flag. On a success code it hands
        // the callback to ConnectManagerCore.connect and posts nothing itself on that path; every
        // other outcome posts an error code here.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            SessionManager.postError(callback, IMClientError.ERROR_NETWORK);
            return;
        }
        try {
            // DeviceUtil.isPad chooses the device form factor sent with the login, and the same
            // flag is used in logout, sendContent and checkOnlineState.
            HttpRequest mRequest = RequestBuilder.buildLoginRequest(
                    DeviceUtil.isPad(context), autoLogin);
            final String resp = HttpClientUtil.execute(mRequest);
            if (TextUtils.isEmpty(resp)) {
                SessionManager.postError(callback, IMClientError.ERROR_NULL_HTTP_RESP);
            } else {
                JSONObject obj = new JSONObject(resp);
                int ret = IMClientError.ERROR_NULL_HTTP_RESP;
                if (obj.has("ret")) {
                    ret = obj.getInt("ret");
                }

                // Only SERVER_SUCCESS opens the long connection; a missing "ret" keeps the
                // ERROR_NULL_HTTP_RESP default and is posted as that error.
                if (ret == IMClientError.SERVER_SUCCESS) {

                    //建立长连接
                    ConnectManagerCore.getInstance().connect(callback);
                } else {
                    LogDebug.e("IMClientCore", "login failed reponse ret " + ret);
                    SessionManager.postError(callback, ret);
                }
            }
        } catch (JSONException | HttpException e) {
            LogDebug.e("IMClientCore", "login failed", e);
            // The multi-catch is split again by type: JSON errors map to ERROR_JSON_SERVER and
            // HTTP errors to ERROR_HTTP_REQUEST.
            if (e instanceof JSONException) {
                SessionManager.postError(callback, IMClientError.ERROR_JSON_SERVER);
            } else if (e instanceof HttpException) {
                SessionManager.postError(callback, IMClientError.ERROR_HTTP_REQUEST);
            }
        }
    }

    /**
     * 注销
     *
     * @param force 强制注销
     */
    public void logout(final ResultCallback<String> callback, final boolean force) {
        // Logs out. The login state and the network are checked first, then the HTTP logout runs
        // on a new thread, passing force and the pad flag. Only a success code goes on to
        // ConnectManagerCore.logout, which receives the callback; every other outcome posts an
        // error and records it for the "logout" event. An empty response returns before that event
        // is sent.
        LogDebug.d("IMClientCore", "start logout");
        if (!checkLoginState()) {
            SessionManager.postError(callback, IMClientError.ERROR_LOGIN_PARAMETER);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            SessionManager.postError(callback, IMClientError.ERROR_NETWORK);
            return;
        }
        LogDebug.d("IMClientCore", "network is well,start logout");
        // Final so the worker's Runnable can fill it; it collects the raw response and an error
        // code, with "0" meaning the server accepted the logout.
        final HashMap<String, String> mFmap = new HashMap<String, String>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequest mRequest = RequestBuilder.buildLogoutRequest(force, DeviceUtil.isPad(context));
                    final String resp = HttpClientUtil.execute(mRequest);
                    if (TextUtils.isEmpty(resp)) {
                        SessionManager.postError(callback, IMClientError.ERROR_NULL_HTTP_RESP);
                        return;
                    }

                    int ret = IMClientError.ERROR_NULL_HTTP_RESP;
                    JSONObject obj = new JSONObject(resp);
                    mFmap.put("logout_result", resp);
                    // Both parts are needed. A body with no "ret" falls to the else branch and
                    // keeps ERROR_NULL_HTTP_RESP as the posted code.
                    if (obj.has("ret") && obj.getInt("ret") == IMClientError.SERVER_SUCCESS) {
                        ConnectManagerCore.getInstance().logout(callback);
                        mFmap.put("logout_error", "0");
                    } else {
                        if (obj.has("ret")) {
                            ret = obj.getInt("ret");
                        }
                        LogDebug.w("IMClientCore", "logout failed reponse ret " + ret);
                        SessionManager.postError(callback, ret);
                        mFmap.put("logout_error", String.valueOf(ret));
                    }
                } catch (JSONException e) {
                    LogDebug.e("IMClientCore", "logout failed", e);
                    SessionManager.postError(callback, IMClientError.ERROR_JSON_SERVER);
                    mFmap.put("logout_error", String.valueOf(IMClientError.ERROR_JSON_SERVER));
                } catch (HttpException e) {
                    LogDebug.e("IMClientCore", "login failed", e);
                    SessionManager.postError(callback, IMClientError.ERROR_HTTP_REQUEST);
                    mFmap.put("logout_error", String.valueOf(IMClientError.ERROR_HTTP_REQUEST));
                }
                FlowerCollector.onEvent(context, "logout", mFmap);
            }
        }).start();
    }

    /**
     * 发送消息
     *
     * @param messageObject 消息对象
     * @param timeout       超时时间，最小1000
     * @param callback      发送回调
     */
    private void sendMessage(final ImMessage messageObject, long timeout, SendMessageCallback<String> callback) throws JSONException {
        // Sends a built message. It marks the content as sending in the database, builds the HTTP
        // request, registers the message and its callback, and passes everything to
        // ConnectManagerCore with the timeout. The floor is 1000 ms; any larger requested timeout
        // replaces it.
        long timeOut = 1000;
        // The client message id comes from the parsed content and keys the database status and
        // sendCallbacks. A JSONException here goes to the caller before any database change.
        MessageContent con = ParseMsg.parse2CommonContent(messageObject.getContent());
        //消息状态为发送中
        DatabaseManager.getInstance().updateMessageStatus(con.getCMsgID(), MessageConstant.MESSAGE_CONTENT_SEND_ING);
        final HttpRequest request;
        try {
            //建立一个http请求
            LogDebug.d("IMClientCore", "sendMsg start msg = " + messageObject.json2String());
            // If building the request fails, the status goes from sending to unsent, and
            // ERROR_JSON_SDK is posted when a callback exists; nothing is registered as pending.
            request = RequestBuilder.buildMsgRequest(messageObject);
        } catch (Exception e) {
            //消息状态为发送失败
            DatabaseManager.getInstance().updateMessageStatus(con.getCMsgID(), MessageConstant.MESSAGE_CONTENT_SEND_UN);
            // The exception is logged here, and the message never enters pendingMessages, so a
            // later connection error does not report it a second time.
            LogDebug.e("IMClientCore", "sendMsg failed: ", e);
            if (null != callback) {
                SessionManager.postSendFailure(callback, IMClientError.ERROR_JSON_SDK, con.getCMsgID());
            }
            return;
        }
        // The message is registered before it is handed to the connection layer, so
        // onConnectionClosedOnError can find it and fail its callback if the connection drops
        // while the send is in progress.
        SessionManager.pendingMessages.add(messageObject);
        if (callback != null) {
            // Read receipts pass a null callback and are tracked only in pendingMessages; a second
            // send with the same client message id replaces the earlier callback in the map.
            SessionManager.sendCallbacks.put(con.getCMsgID(), callback);
        }


        // Example: timeout 500 is sent as 1000, and timeout 3000 is sent as 3000.
        if (timeout >= 1000) {
            timeOut = timeout;
        }
        // The parsed content goes along with the request, so the connection layer gets the message
        // id and the callback without parsing again.
        ConnectManagerCore.getInstance().sendMessage(messageObject, request, timeOut, con, callback);

        try {
            // Asks the VM for a collection after each send; any exception is only logged.
            System.gc();
        } catch (Exception e) {
            LogDebug.e("IMClientCore", "gc failed");
        }
    }


    /**
     * 发送消息内容
     *
     * @param content 消息内容
     */
    public void sendContent(MessageContent content, long timeout,
                            SendMessageCallback<String> callback) {
        //校验检查
        if (!checkLoginState()) {
            // Without a valid login the failure goes straight to callback.onFaile with the
            // content's id, so this public entry point needs a non-null callback, unlike
            // sendMessage.
            LogDebug.e("IMClientCore", "some parameter is not normal");
            callback.onFaile(content.getCMsgID(), IMClientError.ERROR_LOGIN_PARAMETER);
            return;
        }
        // m stays empty unless sending throws a JSONException; it is reported as the "sendmsg"
        // event either way.
        HashMap<String, String> m = new HashMap<String, String>();
        String uid = SessionManager.getCurrentUserId();
        // The sender is overwritten with the logged-in user before the content is serialized, so
        // the caller's sender value is ignored.
        content.setSender(uid);
        //获取消息对象
        ImMessage messageObject = MessageBuilder.buildGernalMessage(
                DeviceUtil.isPad(context), SessionManager.getAppId(), content.toString());

        // A null message from the builder is reported as ERROR_NULL_PARAMETER and nothing is
        // registered or stored.
        if (null == messageObject) {
            callback.onFaile(content.getCMsgID(), IMClientError.ERROR_NULL_PARAMETER);
            return;
        }
        try {
            // sendMessage reports request-building failures through the callback itself; only a
            // failure to parse the content back out reaches this catch.
            sendMessage(messageObject, timeout, callback);
        } catch (JSONException e) {
            m.put("sendmsg", String.valueOf(IMClientError.ERROR_JSON_SDK));
            callback.onFaile(content.getCMsgID(), IMClientError.ERROR_JSON_SDK);
        }
        FlowerCollector.onEvent(context, "sendmsg", m);
    }

    /**
     * Builds a read-receipt content for the chat with the read sequence id and sends it without a
     * callback, so failures show only in the database status and the logs. An empty chat id
     * returns silently.
     */
    private void sendReadReceipt(String chatID, boolean isGroup, int chatType,
                                 long readID, long timeout) {
        LogDebug.d("IMClientCore", "send read receipt, chatId = " + chatID);
        if (TextUtils.isEmpty(chatID)) {
            return;
        }
        MessageContent con = MessageBuilder.buildReadReceiptContent(chatType, chatID,
                readID);
        ImMessage messageObject = MessageBuilder.buildReadReceiptMessage(
                DeviceUtil.isPad(context), SessionManager.getAppId(), con.toString());

        try {
            sendMessage(messageObject, timeout, null);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Chooses the id the receipt is addressed to. In a group chat that is the receiver, the group.
     * In a one-to-one chat it is the other party: the receiver when the current user sent the
     * message, the sender otherwise. Example: sender "a", receiver "b", current user "b" gives
     * chatID "a".
     */
    public void sendReadReceiptFor(MessageContent contents, long timeout) {
        boolean isGroup = false;
        if (contents instanceof GroupMsgContent) {
            isGroup = true;
        }
        int chatType = contents.getRecvType();
        String chatID;
        if (chatType == MessageConstant.MESSAGE_CONTENT_RECEIVE_TYPE_GROUP) {
            chatID = contents.getReceiver();
        } else {
            // In one-to-one chats the sender must not be null, because equals is called on it.
            if (contents.getSender().equals(SessionManager.getCurrentUserId())) {
                chatID = contents.getReceiver();
            } else {
                chatID = contents.getSender();
            }
        }
        // The content's own seqID is sent as the read position, so everything up to that message
        // counts as read.
        sendReadReceipt(chatID, isGroup, chatType, contents.getSeqID(), timeout);
    }

    /**
     * Does nothing when isUserOnline is false, and the listener is not called at all. Otherwise a
     * thread fetches every pending message, gives them to the listener as one array, stamps
     * lastSyncTime and then refreshes the read sequence id of each group. A null list means no
     * group list is known and is reported as ERROR_NO_GROUPLIST.
     */
    public void syncMessages(final SyncListener listener) {
        boolean isUserOnline = isUserOnline();
        if (isUserOnline) {
            // The thread is stored in syncThread before it starts; onConnectionClosed checks it
            // with isAlive to avoid overlapping resyncs.
            syncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> m = new HashMap<String, String>();
                    try {
                        List<MessageContent> list = fetchSyncMessages();
                        if (list != null) {
                            int size = list.size();
                            listener.onMessages(
                                    list.toArray(new MessageContent[size]));
                            // Stamped only after the listener has received the messages, so a
                            // failed sync does not hold back the next resync in
                            // onConnectionClosed.
                            lastSyncTime = System.currentTimeMillis();
                            // Read positions are refreshed on the same thread after the listener
                            // returns; their failures never reach the listener.
                            syncGroupReadSeqIDs();
                            m.put("sync_error", "0");
                        } else {
                            m.put("sync_error", String.valueOf(IMClientError.ERROR_NO_GROUPLIST));
                            listener.onFailed("群组列表为空", IMClientError.ERROR_NO_GROUPLIST);
                        }
                    } catch (JSONException e) {
                        listener.onFailed("IMClientCore", IMClientError.ERROR_JSON_SDK);
                        m.put("sync_error", String.valueOf(IMClientError.ERROR_JSON_SDK));
                    } catch (HttpException e) {
                        listener.onFailed("IMClientCore", IMClientError.ERROR_HTTP_REQUEST);
                        m.put("sync_error", String.valueOf(IMClientError.ERROR_HTTP_REQUEST));
                    }
                    FlowerCollector.onEvent(context, "syncMsg", m);
                }
            });
            // The thread is named "connect", which is the name it shows in thread dumps.
            syncThread.setName("connect");
            syncThread.start();
        }
    }

    /**
     * 1获取登录的用户消息的序列号
     * 2获取所在群组id的序列号
     * 3请求网络
     * 4返回一个MessageContent的list
     */
    private List<MessageContent> fetchSyncMessages()
            throws JSONException, HttpException {

        // Repeats sync requests until a response has no more group messages. The first round sends
        // the user sequence id and every known group with its stored seq id. Later rounds send
        // only the groups the last response marked with empty == 0, each with a list [stored seq
        // id, lowest seq id received so far]. Parsed messages are also saved to the database by
        // parseMessages.
        ArrayList<MessageContent> messages = new ArrayList<MessageContent>();
        // Returns null rather than an empty list, so syncMessages can tell "no group list yet"
        // from "nothing new".
        if (groupList == null) {
            return null;
        }
        List<String> groupIDs = new ArrayList<String>();
        Map<String, List<Long>> seqIdParam = new HashMap<String, List<Long>>();
        // True only for the first request; it decides whether groups are collected, whether user
        // messages are read, and it is passed to buildSyncRequest.
        boolean firstSync = true;
        while (true) {
            //sync user msgs
            long uMsgSeqID = DatabaseManager.getInstance().getUserSeqId();
            long gNotifySeqID = DatabaseManager.getInstance().getGroupNotifySeqId();
            // The user sequence sent is the larger of the two stored ids. Example: user 120 and
            // group notify 150 send 150; user 200 and group notify 150 send 200.
            if (uMsgSeqID <= gNotifySeqID) {
                uMsgSeqID = gNotifySeqID;

            }

            // Groups and their first parameter, the stored seq id, are collected only once; later
            // rounds reuse seqIdParam and only the groupIDs chosen from the last response.
            if (firstSync) {
                for (Group group : groupList) {
                    String gid = group.getGid();
                    groupIDs.add(gid);
                    List<Long> param = new ArrayList<Long>();
                    param.add(DatabaseManager.getInstance().getSeqId(gid));
                    seqIdParam.put(gid, param);
                }
            }

            // buildSyncParams includes only groups in groupIDs, so from the second round on just
            // the groups with more messages are requested.
            String rspBody = HttpClientUtil.execute(RequestBuilder.buildSyncRequest(
                    uMsgSeqID, buildSyncParams(groupIDs, seqIdParam), firstSync));
            // An empty body ends the sync and returns what has been gathered so far, without the
            // "requestSyncMsgs" event.
            if (TextUtils.isEmpty(rspBody)) {
                return messages;
            }
            JSONObject obj = new JSONObject(rspBody);

            JSONObject rspObj = obj.optJSONObject("syncResponse");
            // Cleared before parsing, so the next round asks only for the groups this response
            // marks as having more.
            groupIDs.clear();
            if (rspObj != null) {
                // User messages are read only in the first round; later rounds ignore any
                // "userMsgs". A missing "msgs" array is printed and skipped.
                if (firstSync && rspObj.has("userMsgs")) {
                    JSONObject userMsgIDs = rspObj.getJSONObject("userMsgs");
                    try {
                        JSONArray msgArr = userMsgIDs.getJSONArray("msgs");
                        parseMessages(msgArr, messages);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                if (rspObj.has("groupsMsgs")) {
                    JSONObject groupMsgIDs = rspObj.getJSONObject("groupsMsgs");
                    // An empty "groupsMsgs" object ends the loop at once, before the "ret" check
                    // below.
                    boolean hasMoreMessages = groupMsgIDs.keys().hasNext();

                    if (!hasMoreMessages) {
                        break;
                    }
                    // keys() is called again because the iterator used for the emptiness test has
                    // already been consumed.
                    Iterator<String> iterator = groupMsgIDs.keys();
                    while (iterator.hasNext()) {
                        String groupID = iterator.next();
                        JSONArray msgArr = null;
                        JSONObject groupObj = groupMsgIDs.getJSONObject(groupID);
                        try {
                            msgArr = groupObj.getJSONArray("msgs");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A group without a "msgs" array stops the handling of the remaining
                            // groups in this response; groups already added to groupIDs still go
                            // to the next round.
                            break;
                        }
                        //提取消息列表，并获取其中的最小seq的值
                        long minSeq = parseMessages(msgArr, messages);
                        // Assumes every group id in the response was in groupList in the first
                        // round, since only those have an entry in seqIdParam.
                        List<Long> oldParam = seqIdParam.get(groupID);
                        // The second slot tracks the lowest seq id seen. Example: [100], then
                        // minSeq 150 gives [100, 150]; minSeq 130 later gives [100, 130]; minSeq
                        // 140 keeps [100, 130]. An empty batch returns 0, which is below any
                        // positive value and so overwrites the slot, and a stored 0 is replaced by
                        // the next value.
                        if (oldParam.size() == 2
                                && (minSeq < oldParam.get(1) || oldParam.get(1) == 0)) {
                            oldParam.remove(1);
                            oldParam.add(minSeq);
                        } else if (oldParam.size() == 1) {
                            oldParam.add(minSeq);
                        }

                        seqIdParam.put(groupID, oldParam);
                        // Only groups flagged "empty" == 0 are requested again; a missing flag
                        // counts as finished.
                        if (groupObj.has("empty")
                                && groupObj.getInt("empty") == 0) {
                            groupIDs.add(groupID);
                        }
                    }
                }
            }

            // A non-success "ret" ends the loop, but the messages from this response stay in the
            // list and in the database.
            if (obj.has("ret")) {
                int ret = obj.getInt("ret");
                if (ret != IMClientError.SERVER_SUCCESS) {
                    break;
                }
            }
            //no groupsMsgs object: nothing more to fetch
            if (rspObj == null || !rspObj.has("groupsMsgs")) {
                break;
            }
            // From here on, requests carry only the groups still marked as having more messages.
            firstSync = false;

        }

        // The "requestSyncMsgs" event is sent only when the loop ends by break, not on the
        // empty-body return.
        FlowerCollector.onEvent(context, "requestSyncMsgs");
        return messages;
    }

    /**
     * 提取用户或者群组消息
     *
     * @return 消息列表中消息的最小seqid，列表为空时为0
     */
    private long parseMessages(JSONArray msgArr, List<MessageContent> container) throws JSONException {
        // Sorts each entry by service type and command. One-to-one data messages and tip messages
        // are saved and added to container; read notices only move a stored read position; group
        // messages are parsed by ImMessageHandler and added. Example: kept seq ids 12, 9 and 15
        // return 9. The first element seeds minSeq even when it is a kind that is not kept.
        long minSeq;
        if (msgArr.length() == 0) {
            return 0;
        }
        // Read outside the try, so a first element without a valid "content" throws JSONException
        // to fetchSyncMessages and stops that sync.
        CommonMsgContent firstContent = new CommonMsgContent((JSONObject) msgArr.getJSONObject(0).get("content"));
        minSeq = firstContent.getSeqID();
        // Any exception inside the loop ends the parsing of the remaining items; items already
        // added stay in container and in the database.
        try {
            for (int i = 0; i < msgArr.length(); i++) {
                JSONObject imcObj = msgArr.getJSONObject(i);
                ImMessage im = new ImMessage();
                im.parseJson(imcObj);
                JSONObject contentObj = imcObj.getJSONObject("content");
                switch (im.getServiceType()) {
                    case MessageConstant.MESSAGE_SERVICE_TYPE_MSG:
                        if (im.getCmd() == MessageConstant.MESSAGE_CMD_MSG_DATA) {
                            //receive p2p msg
                            MessageContent content = new CommonMsgContent(contentObj);
                            // Messages from other users get the default state. Messages the
                            // current user sent are stored as read and as sent, since nothing more
                            // is expected for them.
                            if (!content.getSender().equals(SessionManager.getCurrentUserId())) {
                                content.setState(MessageConstant.MESSAGE_CONTENT_SEND_DEFAULT);
                            } else {
                                //设置已读
                                content.setHasRead(MessageConstant.MESSAGE_CONTENT_READED);
                                content.setState(MessageConstant.MESSAGE_CONTENT_SEND_DONE);
                            }
                            DatabaseManager.getInstance().saveMessage(content);
                            container.add(content);
                            if (content.getSeqID() < minSeq) {
                                minSeq = content.getSeqID();
                            }
                            // Seq ids are stored with false for one-to-one and tip content and
                            // with true for group content.
                            DatabaseManager.getInstance().saveSeqId(content, false);
                        } else if (im.getCmd() == MessageConstant.MESSAGE_CMD_READED_NOTIFY_MSG) {
                            //other side has readed
                            OtherSideReadedNotifyMsg readMsg = ParseMsg.parse2OtherSideReadedNotifyMsg(contentObj.toString());
                            // A read notice is not added to container; it moves the stored read
                            // position for its sender to the given seq id.
                            if (readMsg != null) {
                                //更新消息状态一个用户
                                DatabaseManager.getInstance().updateMaxSeq(readMsg.getSender(), readMsg.getUpdateSeqID());
                            }
                        } else if (im.getCmd() == MessageConstant.MESSAGE_CMD_TIP_MSG) {
                            TipMsg tipMsg = ParseMsg.parse2TipMsg(contentObj.toString());
                            // The received tip type is shifted by MESSAGE_TIP_MSG_BASE_TYPE before
                            // the tip is stored and handed to the listener.
                            tipMsg.setTipType(tipMsg.getTipType() + MessageConstant.MESSAGE_TIP_MSG_BASE_TYPE);
                            if (tipMsg != null) {
                                container.add(tipMsg);
                                DatabaseManager.getInstance().saveMessage(tipMsg);
                                DatabaseManager.getInstance().saveSeqId(tipMsg, false);
                                if (tipMsg.getSeqID() < minSeq) {
                                    minSeq = tipMsg.getSeqID();
                                }
                            }
                        }
                        break;
                    case MessageConstant.MESSAGE_SERVICE_TYPE_GROUP:
                        int command = im.getCmd();
                        // Group content is parsed by ImMessageHandler according to the command.
                        // Unlike one-to-one content it is not saved with saveMessage here; only
                        // its seq id is stored.
                        GroupMsgContent content = ImMessageHandler.getInstance().parseGroupMsg(contentObj.toString(), command);
                        if (content != null) {
                            container.add(content);
                            if (content.getSeqID() < minSeq) {
                                minSeq = content.getSeqID();
                            }
                            DatabaseManager.getInstance().saveSeqId(content, true);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return minSeq;
    }

    /**
     * 构造同步消息参数。
     *
     * @param groupIDs     需要同步的群组ID
     * @param groupIDSeqID 每个群组的序列号参数
     */
    private JSONObject buildSyncParams(List<String> groupIDs, Map<String, List<Long>> groupIDSeqID) {
        // Maps each listed group id to its seq list as a JSON array, for example {"g1":[100,130]}.
        // Groups with no entry in the map are left out, and an empty groupIDs list gives an empty
        // object.
        JSONObject params = new JSONObject();
        Iterator iterator = groupIDs.iterator();

        while (iterator.hasNext()) {
            String gid = (String) iterator.next();

            try {
                if (groupIDSeqID.get(gid) != null) {
                    JSONArray example = new JSONArray(groupIDSeqID.get(gid));
                    params.put(gid, example);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return params;
    }

    /**
     * 请求每个群组的已读ID
     */
    private void syncGroupReadSeqIDs() {
        // Fetches one read seq id per group and writes each one to the database. Every failure is
        // only printed, so syncMessages still reports success. An empty response fails at the JSON
        // parse and is handled the same way.
        try {
            String resp = HttpClientUtil.execute(RequestBuilder.buildQueryGroupReadedSeqIDsRequst());
            JSONObject obj = new JSONObject(resp);
            // getInt throws when "ret" is missing, so a reply without it ends in the JSONException
            // branch.
            int ret = obj.getInt("ret");
            if (ret == IMClientError.SERVER_SUCCESS) {
                JSONObject seqIDs = obj.getJSONObject("groupsSeqIDs");
                Iterator iterator = seqIDs.keys();

                while (iterator.hasNext()) {
                    String gid = (String) iterator.next();
                    long readSeqId = seqIDs.getLong(gid);
                    // Each value from "groupsSeqIDs" becomes the stored read seq id for that
                    // group.
                    DatabaseManager.getInstance().updateSeqId(gid, readSeqId);
                }
            }
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates a group. It puts the current user id as "owner" into the caller's map, then sends
     * the app id, token, user id and the map. On success the server's "gid" string is posted; a
     * missing "gid" surfaces as ERROR_JSON_SERVER.
     */
    public void createGroup(final Map<String, String> params, final ResultCallback<String> callback) {
        if (!checkLoginState()) {
            LogDebug.w("IMClientCore", "some parameter is not normal");
            SessionManager.postError(callback, IMClientError.ERROR_LOGIN_PARAMETER);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            SessionManager.postError(callback, IMClientError.ERROR_NETWORK);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The caller's map is changed on the worker thread, so it gains an "owner"
                    // entry.
                    params.put("owner", SessionManager.getCurrentUserId());
                    HttpRequest request = RequestBuilder.buildCreateGroupRequest(SessionManager.getAppId(),
                            SessionManager.getToken(), SessionManager.getCurrentUserId(), params);
                    String result = HttpClientUtil.execute(request);
                    LogDebug.d("IMClientCore", "createGroup & result == " + result);
                    if (TextUtils.isEmpty(result)) {
                        SessionManager.postError(callback, IMClientError.ERROR_NULL_HTTP_RESP);
                        return;
                    }

                    JSONObject obj = new JSONObject(result);

                    int ret = IMClientError.ERROR_NULL_HTTP_RESP;
                    if (obj.has("ret")) {
                        ret = obj.getInt("ret");
                    }

                    if (ret == IMClientError.SERVER_SUCCESS) {
                        String groupId = obj.getString("gid");
                        SessionManager.postSuccess(callback, groupId);
                    } else {
                        LogDebug.e("IMClientCore", "create group failed reponse ret " + ret);
                        SessionManager.postError(callback, ret);
                    }
                } catch (HttpException e) {
                    SessionManager.postError(callback, IMClientError.ERROR_HTTP_REQUEST);
                } catch (JSONException e) {
                    SessionManager.postError(callback, IMClientError.ERROR_JSON_SERVER);
                }
            }
        }).start();
        // Sent right after the worker starts, so the "createGroup" event does not depend on the
        // outcome; the same holds for the other group calls.
        FlowerCollector.onEvent(context, "createGroup");
    }

    /**
     * Follows the shared pattern: check login state and network, run the request on a new thread,
     * read "ret" with ERROR_NULL_HTTP_RESP as the default. On success it posts the current user id
     * rather than any server value.
     */
    public void addMemberToGroup(final Map<String, String> params, final ResultCallback<String> callback) {
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionManager.postError(callback, IMClientError.ERROR_LOGIN_PARAMETER);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            SessionManager.postError(callback, IMClientError.ERROR_NETWORK);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequest request = RequestBuilder.addMemberRequest(params);
                    String inviteRequest = HttpClientUtil.execute(request);
                    if (TextUtils.isEmpty(inviteRequest)) {
                        SessionManager.postError(callback, IMClientError.ERROR_NULL_HTTP_RESP);
                    } else {
                        JSONObject obj = new JSONObject(inviteRequest);
                        int ret = IMClientError.ERROR_NULL_HTTP_RESP;
                        if (obj.has("ret")) {
                            ret = obj.getInt("ret");
                        }
                        if (ret == IMClientError.SERVER_SUCCESS) {
                            // The current user id is posted as the result; the response body is
                            // not used beyond "ret".
                            SessionManager.postSuccess(callback, SessionManager.getCurrentUserId());
                        } else {
                            LogDebug.e("IMClientCore", "add member to group failed reponse ret " + ret);
                            SessionManager.postError(callback, ret);
                        }
                    }
                } catch (HttpException e) {
                    LogDebug.e("IMClientCore", "addMemberToGroup", e);
                    SessionManager.postError(callback, IMClientError.ERROR_HTTP_REQUEST);
                } catch (JSONException e) {
                    LogDebug.e("IMClientCore", "addMemberToGroup", e);
                    SessionManager.postError(callback, IMClientError.ERROR_JSON_SERVER);
                }
            }
        }).start();

        FlowerCollector.onEvent(context, "addMemberToGroup");
    }

    /**
     * Same flow as addMemberToGroup, using the join request; the map is passed to
     * RequestBuilder.joinGroupRequest unchanged.
     */
    public void joinGroup(final Map<String, String> params, final ResultCallback<String> callback) {
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionManager.postError(callback, IMClientError.ERROR_LOGIN_PARAMETER);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            SessionManager.postError(callback, IMClientError.ERROR_NETWORK);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    HttpRequest request = RequestBuilder.joinGroupRequest(params);
                    String inviteRequest = HttpClientUtil.execute(request);
                    if (TextUtils.isEmpty(inviteRequest)) {
                        SessionManager.postError(callback, IMClientError.ERROR_NULL_HTTP_RESP);
                    } else {
                        JSONObject obj = new JSONObject(inviteRequest);
                        int ret = IMClientError.ERROR_NULL_HTTP_RESP;
                        if (obj.has("ret")) {
                            ret = obj.getInt("ret");
                        }
                        if (ret == IMClientError.SERVER_SUCCESS) {
                            SessionManager.postSuccess(callback, SessionManager.getCurrentUserId());
                        } else {
                            LogDebug.e("IMClientCore", "Join in group failed reponse ret " + ret);
                            SessionManager.postError(callback, ret);
                        }
                    }

                } catch (HttpException e) {
                    LogDebug.e("IMClientCore", "join group failed", e);
                    SessionManager.postError(callback, IMClientError.ERROR_HTTP_REQUEST);
                } catch (JSONException e) {
                    LogDebug.e("IMClientCore", "join group failed", e);
                    SessionManager.postError(callback, IMClientError.ERROR_JSON_SERVER);
                }
            }
        }).start();
        FlowerCollector.onEvent(context, "joinToGroup");

    }

    /**
     * Leaves a group. On success it posts first and then deletes the local conversation titled
     * with the map's "gid" and the local group record. HTTP failures post the exception's status
     * code instead of ERROR_HTTP_REQUEST.
     */
    public void exitGroup(final Map<String, String> params, final ResultCallback<String> callback) {
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionManager.postError(callback, IMClientError.ERROR_LOGIN_PARAMETER);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            SessionManager.postError(callback, IMClientError.ERROR_NETWORK);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    HttpRequest request = RequestBuilder.exitGroupRequest(params);
                    String inviteRequest = HttpClientUtil.execute(request);
                    if (TextUtils.isEmpty(inviteRequest)) {
                        SessionManager.postError(callback, IMClientError.ERROR_NULL_HTTP_RESP);
                    } else {
                        JSONObject obj = new JSONObject(inviteRequest);
                        int ret = IMClientError.ERROR_NULL_HTTP_RESP;
                        if (obj.has("ret")) {
                            ret = obj.getInt("ret");
                        }
                        if (ret == IMClientError.SERVER_SUCCESS) {
                            SessionManager.postSuccess(callback, SessionManager.getCurrentUserId());
                            // Uses params "gid", so the map must carry the group id for the local
                            // data to be removed.
                            DatabaseManager.getInstance().deleteConversationByTitle(params.get("gid"));
                            DatabaseManager.getInstance().deleteGroup(params.get("gid"));

                        } else {
                            LogDebug.e("IMClientCore", "Exit from group failed reponse ret " + ret);
                            SessionManager.postError(callback, ret);
                        }
                    }
                } catch (HttpException e) {
                    FlowerCollector.onError(context, "HttpException", e.getCause().toString());
                    // This call reports both exception types through FlowerCollector.onError
                    // instead of the log.
                    SessionManager.postError(callback, e.getStatusCode());
                } catch (JSONException e) {
                    FlowerCollector.onError(context, "JSONException", String.valueOf(e.getCause()));
                    SessionManager.postError(callback, IMClientError.ERROR_JSON_SERVER);
                }
            }
        }).start();
        FlowerCollector.onEvent(context, "exitFromGroup");
    }

    /**
     * Dissolves a group. It has the same checks as exitGroup, but on success the local
     * conversation and group are deleted before success is posted. The rm_gp_error entries in m
     * are written by the worker thread.
     */
    public void removeGroup(final Map<String, String> params, final ResultCallback<String> callback) {
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionManager.postError(callback, IMClientError.ERROR_LOGIN_PARAMETER);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            SessionManager.postError(callback, IMClientError.ERROR_NETWORK);
            return;
        }
        final HashMap<String, String> m = new HashMap<String, String>();

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    HttpRequest request = RequestBuilder.removeGroupRequest(params);
                    String inviteRequest = HttpClientUtil.execute(request);
                    if (TextUtils.isEmpty(inviteRequest)) {
                        SessionManager.postError(callback, IMClientError.ERROR_NULL_HTTP_RESP);
                    } else {
                        JSONObject obj = new JSONObject(inviteRequest);
                        int ret = IMClientError.ERROR_NULL_HTTP_RESP;
                        if (obj.has("ret")) {
                            ret = obj.getInt("ret");
                        }
                        if (ret == IMClientError.SERVER_SUCCESS) {
                            // Local deletion is keyed by params "gid", the same as exitGroup.
                            DatabaseManager.getInstance().deleteConversationByTitle(params.get("gid"));
                            DatabaseManager.getInstance().deleteGroup(params.get("gid"));
                            m.put("rm_gp_error", "0");
                            SessionManager.postSuccess(callback, SessionManager.getCurrentUserId());
                        } else {
                            LogDebug.e("IMClientCore", "remove group failed reponse ret " + ret);
                            m.put("rm_gp_error", String.valueOf(ret));
                            SessionManager.postError(callback, ret);
                        }
                    }
                } catch (HttpException e) {
                    LogDebug.e("IMClientCore", "remove group failed", e);
                    m.put("rm_gp_error", String.valueOf(IMClientError.ERROR_HTTP_REQUEST));
                    SessionManager.postError(callback, IMClientError.ERROR_HTTP_REQUEST);
                } catch (JSONException e) {
                    LogDebug.e("IMClientCore", "remove group failed", e);
                    m.put("rm_gp_error", String.valueOf(IMClientError.ERROR_JSON_SERVER));
                    SessionManager.postError(callback, IMClientError.ERROR_JSON_SERVER);
                }
            }
        }).start();
        // The map is passed as it is when the worker has been started.
        FlowerCollector.onEvent(context, "removeGroup", m);
    }

    /**
     * Same flow as addMemberToGroup with RequestBuilder.kickGroupers. The callback is a raw
     * ResultCallback, and the current user id is posted on success.
     */
    public void kickGroupers(final Map<String, String> params, final ResultCallback callback) {
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionManager.postError(callback, IMClientError.ERROR_LOGIN_PARAMETER);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            SessionManager.postError(callback, IMClientError.ERROR_NETWORK);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequest request = RequestBuilder.kickGroupers(params);
                    String kickGroupersResp = HttpClientUtil.execute(request);
                    if (TextUtils.isEmpty(kickGroupersResp)) {
                        SessionManager.postError(callback, IMClientError.ERROR_NULL_HTTP_RESP);
                    } else {
                        JSONObject obj = new JSONObject(kickGroupersResp);
                        LogDebug.d("IMClientCore", "run: kickGroupersResp:" + request);
                        int ret = IMClientError.ERROR_NULL_HTTP_RESP;
                        if (obj.has("ret")) {
                            ret = obj.getInt("ret");
                        }
                        if (ret == IMClientError.SERVER_SUCCESS) {
                            SessionManager.postSuccess(callback, SessionManager.getCurrentUserId());
                        } else {
                            LogDebug.e("IMClientCore", "kick groupers failed reponse ret " + ret);
                            SessionManager.postError(callback, ret);
                        }
                    }
                } catch (HttpException e) {
                    LogDebug.e("IMClientCore", "kick groupers failed", e);
                    SessionManager.postError(callback, IMClientError.ERROR_HTTP_REQUEST);
                } catch (JSONException e) {
                    LogDebug.e("IMClientCore", "kick groupers failed", e);
                    SessionManager.postError(callback, IMClientError.ERROR_JSON_SERVER);
                }
            }
        }).start();

        FlowerCollector.onEvent(context, "kickGroupers");

    }

    /**
     * Takes a map with Object values, so "gid" is cast to String on the caller's thread; a
     * non-String value throws ClassCastException before any request is made.
     */
    public void appointGroupManager(final Map<String, Object> params, final ResultCallback<String> callback) {
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionManager.postError(callback, IMClientError.ERROR_LOGIN_PARAMETER);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            SessionManager.postError(callback, IMClientError.ERROR_NETWORK);
            return;
        }
        final String groupId = (String) params.get("gid");

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    HttpRequest request = RequestBuilder.appointGroupManagerRequest(params);
                    String resp = HttpClientUtil.execute(request);
                    if (TextUtils.isEmpty(resp)) {
                        SessionManager.postError(callback, IMClientError.ERROR_NULL_HTTP_RESP);
                    } else {
                        JSONObject obj = new JSONObject(resp);
                        int ret = IMClientError.ERROR_NULL_HTTP_RESP;
                        if (obj.has("ret")) {
                            ret = obj.getInt("ret");
                        }
                        if (ret == IMClientError.SERVER_SUCCESS) {
                            SessionManager.postSuccess(callback, SessionManager.getCurrentUserId());

                        } else {
                            LogDebug.e("IMClientCore", "appoint group manager failed reponse ret " + ret);
                            SessionManager.postError(callback, ret);
                        }
                    }

                } catch (HttpException e) {
                    LogDebug.e("IMClientCore", "appoint group manager failed", e);
                    SessionManager.postError(callback, IMClientError.ERROR_HTTP_REQUEST);
                } catch (JSONException e) {
                    LogDebug.e("IMClientCore", "appoint group manager failed", e);
                    SessionManager.postError(callback, IMClientError.ERROR_JSON_SERVER);
                }
            }
        }).start();
        FlowerCollector.onEvent(context, "appointGroupManager");
    }

    /**
     * Same flow as appointGroupManager with the removal request; it posts the current user id on
     * success.
     */
    public void removeGroupManager(final Map<String, Object> params, final ResultCallback<String> callback) {
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionManager.postError(callback, IMClientError.ERROR_LOGIN_PARAMETER);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            SessionManager.postError(callback, IMClientError.ERROR_NETWORK);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    HttpRequest request = RequestBuilder.removeGroupManagerRequest(params);
                    String resp = HttpClientUtil.execute(request);
                    if (TextUtils.isEmpty(resp)) {
                        SessionManager.postError(callback, IMClientError.ERROR_NULL_HTTP_RESP);
                    } else {
                        JSONObject obj = new JSONObject(resp);
                        int ret = IMClientError.ERROR_NULL_HTTP_RESP;
                        if (obj.has("ret")) {
                            ret = obj.getInt("ret");
                        }
                        if (ret == IMClientError.SERVER_SUCCESS) {
                            SessionManager.postSuccess(callback, SessionManager.getCurrentUserId());
                        } else {
                            LogDebug.e("IMClientCore", "remove group manager failed reponse ret " + ret);
                            SessionManager.postError(callback, ret);
                        }
                    }

                } catch (HttpException e) {
                    LogDebug.e("IMClientCore", "remove group manager failed", e);
                    SessionManager.postError(callback, IMClientError.ERROR_HTTP_REQUEST);
                } catch (JSONException e) {
                    LogDebug.e("IMClientCore", "remove group manager failed", e);
                    SessionManager.postError(callback, IMClientError.ERROR_JSON_SERVER);
                }
            }
        }).start();
        FlowerCollector.onEvent(context, "removeGroupManager");
    }

    /**
     * Answers a group request. Login and network are checked before the null check, so a null
     * message while logged out gives ERROR_LOGIN_PARAMETER. The stored handle status for the
     * notice becomes 1 on an accepted success, 3 on a rejected success, and 2 on any server or
     * transport failure.
     */
    public void handleGroupRequest(final GroupMsgContent message, final boolean accept,
                                   final ResultCallback<String> callback) {
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "handleGroupRequest failed");
            SessionManager.postError(callback, IMClientError.ERROR_LOGIN_PARAMETER);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            SessionManager.postError(callback, IMClientError.ERROR_NETWORK);
            return;
        }
        // This error goes straight to callback.onError, not through SessionManager.postError.
        if (null == message) {
            callback.onError(IMClientError.ERROR_NULL_PARAMETER);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Read once, so every branch updates the same notice row.
                String cMsgID = message.getCMsgID();
                try {

                    HttpRequest request = RequestBuilder.handleGroupRequest(accept, message);
                    String resp = HttpClientUtil.execute(request);
                    if (TextUtils.isEmpty(resp)) {
                        SessionManager.postError(callback, IMClientError.ERROR_NULL_HTTP_RESP);
                    } else {
                        JSONObject obj = new JSONObject(resp);
                        int ret = IMClientError.ERROR_NULL_HTTP_RESP;
                        if (obj.has("ret")) {
                            ret = obj.getInt("ret");
                        }
                        if (ret == IMClientError.SERVER_SUCCESS) {
                            // The database is updated before success is posted, so the callback
                            // already sees the new handle status.
                            DatabaseManager.getInstance()
                                    .setGroupNotifyHandleStatus(cMsgID, accept ? 1 : 3);
                            SessionManager.postSuccess(callback, SessionManager.getCurrentUserId());
                        } else {
                            LogDebug.e("IMClientCore", "handle groupRequest failed reponse ret " + ret);
                            // Status 2 is stored for a server refusal as well as for HTTP or JSON
                            // failures.
                            DatabaseManager.getInstance().setGroupNotifyHandleStatus(cMsgID, 2);
                            SessionManager.postError(callback, ret);
                        }
                    }
                } catch (HttpException e) {
                    LogDebug.e("IMClientCore", "handle groupRequest failed", e);
                    DatabaseManager.getInstance().setGroupNotifyHandleStatus(cMsgID, 2);
                    SessionManager.postError(callback, IMClientError.ERROR_HTTP_REQUEST);
                } catch (JSONException e) {
                    LogDebug.e("IMClientCore", "handle groupRequest failed", e);
                    DatabaseManager.getInstance().setGroupNotifyHandleStatus(cMsgID, 2);
                    SessionManager.postError(callback, IMClientError.ERROR_JSON_SERVER);
                }
            }
        }).start();

        FlowerCollector.onEvent(context, "handleGroupRequest");
    }

    /**
     * Builds a Group from the whole response object, saves it with saveGroup and posts it. Unlike
     * the other group calls it sends no FlowerCollector event.
     */
    public void getGroupInfo(final Map<String, String> params, final ResultCallback<Group> callback) {
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "getGroupInfo failed");
            SessionManager.postError(callback, IMClientError.ERROR_LOGIN_PARAMETER);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            SessionManager.postError(callback, IMClientError.ERROR_NETWORK);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    HttpRequest mRequest = RequestBuilder.getGroupInfoRequest(params);
                    String resp = HttpClientUtil.execute(mRequest);
                    if (TextUtils.isEmpty(resp)) {
                        SessionManager.postError(callback, IMClientError.ERROR_NULL_HTTP_RESP);
                    } else {
                        JSONObject obj = new JSONObject(resp);
                        LogDebug.d("IMClientCore", "run: getgroupinforest:" + obj);
                        int ret = IMClientError.ERROR_NULL_HTTP_RESP;
                        if (obj.has("ret")) {
                            ret = obj.getInt("ret");
                        }
                        if (ret == IMClientError.SERVER_SUCCESS) {
                            // The Group constructor reads the full response object, so group
                            // fields sit at the top level next to "ret".
                            Group group = new Group(obj);
                            DatabaseManager.getInstance().saveGroup(group);
                            SessionManager.postSuccess(callback, group);
                        } else {
                            LogDebug.e("IMClientCore", "get group info failed reponse ret " + ret);
                            SessionManager.postError(callback, ret);
                        }
                    }
                } catch (HttpException e) {
                    LogDebug.e("IMClientCore", "get group info group failed", e);
                    SessionManager.postError(callback, IMClientError.ERROR_HTTP_REQUEST);
                } catch (JSONException e) {
                    LogDebug.e("IMClientCore", "get group info group failed", e);
                    SessionManager.postError(callback, IMClientError.ERROR_JSON_SERVER);
                }

            }
        }).start();

    }

    /**
     * Same flow as addMemberToGroup with the owner transfer request; local groups are not updated.
     */
    public void transferGroupOwner(final Map<String, String> params, final ResultCallback<String> callback) {
        if (!checkLoginState()) {
            LogDebug.w("IMClientCore", "transferGroupOwner failed");
            SessionManager.postError(callback, IMClientError.ERROR_LOGIN_PARAMETER);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            SessionManager.postError(callback, IMClientError.ERROR_NETWORK);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    HttpRequest mRequest = RequestBuilder.transferGroupOwnerRequest(params);
                    String resp = HttpClientUtil.execute(mRequest);
                    if (TextUtils.isEmpty(resp)) {
                        SessionManager.postError(callback, IMClientError.ERROR_NULL_HTTP_RESP);
                    } else {
                        JSONObject obj = new JSONObject(resp);
                        int ret = IMClientError.ERROR_NULL_HTTP_RESP;
                        if (obj.has("ret")) {
                            ret = obj.getInt("ret");
                        }
                        if (ret == IMClientError.SERVER_SUCCESS) {
                            SessionManager.postSuccess(callback, SessionManager.getCurrentUserId());
                        } else {
                            LogDebug.e("IMClientCore", "transfer group owner failed reponse ret " + ret);
                            SessionManager.postError(callback, ret);
                        }
                    }

                } catch (HttpException e) {
                    LogDebug.e("IMClientCore", "transfer manager owner failed", e);
                    SessionManager.postError(callback, IMClientError.ERROR_HTTP_REQUEST);
                } catch (JSONException e) {
                    LogDebug.e("IMClientCore", "transfer manager owner failed", e);
                    SessionManager.postError(callback, IMClientError.ERROR_JSON_SERVER);
                }
            }
        }).start();
        FlowerCollector.onEvent(context, "transferGroupOwner");
    }

    /**
     * Offline it answers from the database, with ERROR_DB_CORE_NULL for a null list. Online it
     * fetches the list, saves each group and stores the result in groupList, which
     * fetchSyncMessages reads.
     */
    public void getGroupList(final ResultCallback<List<Group>> callback) {
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionManager.postError(callback, IMClientError.ERROR_LOGIN_PARAMETER);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            List<Group> list = DatabaseManager.getInstance().getAllGroups();
            if (list == null) {
                SessionManager.postError(callback, IMClientError.ERROR_DB_CORE_NULL);
            } else {
                SessionManager.postSuccess(callback, list);
            }
            return;
        }
        // Set to an empty list before the request starts. A sync that begins before the response
        // arrives therefore gets a non-null list and sends no groups.
        groupList = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> m = new HashMap<String, String>();
                try {
                    HttpRequest mRequest = RequestBuilder.getGroupListRequest();
                    String resp = HttpClientUtil.execute(mRequest);
                    if (TextUtils.isEmpty(resp)) {
                        SessionManager.postError(callback, IMClientError.ERROR_NULL_HTTP_RESP);
                        return;
                    }

                    JSONObject obj = new JSONObject(resp);
                    int ret = IMClientError.ERROR_NULL_HTTP_RESP;
                    if (obj.has("ret")) {
                        ret = obj.getInt("ret");
                    }

                    if (ret == IMClientError.SERVER_SUCCESS) {
                        // This local list hides the field; IMClientCore.this is needed below to
                        // assign the field.
                        List<Group> groupList = new ArrayList<Group>();
                        JSONArray ary = obj.getJSONArray("groupList");
                        for (int i = 0; i < ary.length(); i++) {
                            JSONObject groupObj = ary.getJSONObject(i);
                            Group group = new Group(groupObj);
                            groupList.add(group);
                            //更新数据库中的群
                            DatabaseManager.getInstance().saveGroup(group);
                        }
                        // The field is replaced only on success; on failure it stays the empty
                        // list set before the request.
                        IMClientCore.this.groupList = groupList;
                        SessionManager.postSuccess(callback, groupList);
                    } else {
                        LogDebug.i("IMClientCore", "get group list is error , ret = " + ret);
                        SessionManager.postError(callback, ret);
                    }
                } catch (HttpException e1) {
                    m.put("get_gp_list_error", e1.toString());
                    LogDebug.e("IMClientCore", "get group info group failed", e1);
                    SessionManager.postError(callback, IMClientError.ERROR_HTTP_REQUEST);
                } catch (JSONException e1) {
                    m.put("get_gp_list_error", e1.toString());
                    LogDebug.e("IMClientCore", "get group info group failed", e1);
                    SessionManager.postError(callback, IMClientError.ERROR_JSON_SERVER);
                }

                FlowerCollector.onEvent(context, "getGroupList", m);
            }
        }).start();

    }

    /**
     * 检查用户是否能正常使用服务
     * 如果没有userId或appid，返回false；如果没有deviceId或sid，重新获取
     */
    private boolean checkLoginState() {
        // Returns false without a user id or app id. A missing device id or sid triggers a token
        // request with empty callbacks on the calling thread. The final result is the stored
        // online flag, not the outcome of that token request.
        if (TextUtils.isEmpty(SessionManager.getCurrentUserId())) {
            LogDebug.e("IMClientCore", "userId is null");
            return false;
        }

        if (TextUtils.isEmpty(SessionManager.getAppId())) {
            LogDebug.e("IMClientCore", "appid is null");
            return false;
        }

        //如果deviceId或者sid为空
        if (TextUtils.isEmpty(SessionManager.getDeviceId()) ||
                TextUtils.isEmpty(SessionManager.getSid())) {
            //重新申请
            requestToken(new TokenManager.TokenCallback() {
                @Override
                public void onTokenSuccess(String s, String s1) {

                }

                @Override
                public void onTokenFailure() {

                }
            });
        }
        // Online state comes from preferences, so a user with ids set but marked offline is still
        // refused.
        return this.isUserOnline();
    }

    /**
     * Parses "groupList" like getGroupList but neither saves the groups nor touches the groupList
     * field.
     */
    public void searchGroup(final String word, final ResultCallback<List<Group>> callback) {
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionManager.postError(callback, IMClientError.ERROR_LOGIN_PARAMETER);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            SessionManager.postError(callback, IMClientError.ERROR_NETWORK);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    HttpRequest mRequest = RequestBuilder.searchGroupRequest(word);
                    String resp = HttpClientUtil.execute(mRequest);
                    if (TextUtils.isEmpty(resp)) {
                        SessionManager.postError(callback, IMClientError.ERROR_NULL_HTTP_RESP);
                    } else {
                        JSONObject obj = new JSONObject(resp);
                        int ret = IMClientError.ERROR_NULL_HTTP_RESP;
                        if (obj.has("ret")) {
                            ret = obj.getInt("ret");
                        }
                        if (ret == IMClientError.SERVER_SUCCESS) {
                            List<Group> groupList = new ArrayList<Group>();
                            JSONArray ary = obj.getJSONArray("groupList");
                            for (int i = 0; i < ary.length(); i++) {
                                JSONObject groupObj = ary.getJSONObject(i);
                                Group group = new Group(groupObj);
                                groupList.add(group);
                            }
                            SessionManager.postSuccess(callback, groupList);
                        } else {
                            LogDebug.i("IMClientCore", "search group is error , ret = " + ret);
                            SessionManager.postError(callback, ret);
                        }
                    }
                } catch (HttpException e1) {
                    LogDebug.e("IMClientCore", "searchGroup failed :http request failed");
                    SessionManager.postError(callback, IMClientError.ERROR_HTTP_REQUEST);
                } catch (JSONException e) {
                    LogDebug.e("IMClientCore", "result is not format as json");
                    SessionManager.postError(callback, IMClientError.ERROR_JSON_SERVER);
                }

            }
        }).start();
        FlowerCollector.onEvent(context, "searchGroup");
    }

    public void stopSync() {
        // Only disconnects the long connection; syncThread and the stored session values are left
        // as they are.
        ConnectManagerCore.getInstance().disconnect();
    }

    /**
     * Works out the file id, original name and target folder from the message type. If a file with
     * the original name already exists inside that folder, it is returned without a download.
     * Otherwise cloudStorage downloads it; on completion the file is renamed to its MD5 and that
     * name is written back into the message.
     */
    public void downloadFile(CommonMsgContent conContent,
                             final boolean downLoadOriginal, final ResultCallback callback) {

        String filId = null;
        String filOriginName = null;
        int type = conContent.getMsgType();
        LogDebug.d("IMClientCore", "downloadFile: start:" + conContent.toString());
        String savePath = null;
        try {
            // Images and audio use their own fid. Video uses the full fid or the thumbnail fid
            // depending on downLoadOriginal. Text counts only when its post type is voice, using
            // the post result's fid. Any other type fails with ERROR_PARAMETER.
            switch (type) {
                case MessageConstant.MESSAGE_CONTENT_MSG_TYPE_IMG:
                    savePath = FileConstant.getPathImg();
                    ImageMsg img = ParseMsg.parse2ImageMsg(conContent);
                    filId = img.getFid();
                    filOriginName = img.getName();
                    break;
                case MessageConstant.MESSAGE_CONTENT_MSG_TYPE_AUDIO:
                    savePath = FileConstant.getPathAudio();
                    AttachmentMsg audio = ParseMsg.parse2AudioMsg(conContent);
                    filId = audio.getFid();
                    filOriginName = audio.getName();
                    break;
                case MessageConstant.MESSAGE_CONTENT_MSG_TYPE_VIDEO:
                    VideoMsg video;
                    savePath = FileConstant.getPathVideo();
                    video = ParseMsg.parse2VideoMsg(conContent);
                    if (downLoadOriginal) {
                        filId = video.getFid();
                    } else {
                        filId = video.getThumbnailFid();
                    }
                    filOriginName = video.getName();
                    break;
                case MessageConstant.MESSAGE_CONTENT_MSG_TYPE_TEXT:
                    // A null voice result leaves filId null, which the check after the switch
                    // turns into ERROR_PARAMETER.
                    if (conContent.getPostType() == MessageConstant.MESSAGE_CONTENT_POSTTYPE_2_VOICE) {
                        PostRltVoice audioUrl = ParseMsg.parse2PostVoiceRlt(conContent);
                        savePath = FileConstant.getPathAudio();
                        if (audioUrl != null) {
                            filId = audioUrl.getPostRlt_fid();
                            filOriginName = audioUrl.getLocalName();
                        }
                    } else {
                        callback.onError(IMClientError.ERROR_PARAMETER);
                        return;
                    }
                    break;
                default:
                    if (null != callback) {
                        callback.onError(IMClientError.ERROR_PARAMETER);
                    }
                    return;
            }
        } catch (JSONException e) {
            // A parse failure leaves filId null, and the next check reports it as ERROR_PARAMETER.
            e.printStackTrace();
        }
        // For every type except the default branch, callback must not be null here, since onError
        // is called without a check.
        if (TextUtils.isEmpty(filId)) {
            callback.onError(IMClientError.ERROR_PARAMETER);
            return;
        }
        // The folder tree is created before both the cache check and the download.
        File file = new File(savePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        if (StringUtil.isNotEmpty(filOriginName)) {
            File localFile = new File(savePath + "/" + filOriginName);
            // A cached file counts only when its canonical path stays inside the folder, so a name
            // such as "../a.jpg" under /x/img resolves to /x/a.jpg and is not used. A null
            // callback also skips the cache and downloads again.
            if (isInsideFolder(file, localFile) && localFile.exists() && null != callback) {
                LogDebug.i("IMClientCore", "file exists");
                DownloadObserverInfo info = new DownloadObserverInfo();
                info.setFilePath(localFile.getPath());
                callback.onSuccess(info);
                return;
            }
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", SessionManager.getCurrentUserId());
        params.put("fid", filId);
        params.put("token", SessionManager.getToken());
        // The download path is set on the shared cloudStorage right before each download, so
        // concurrent downloads of different types share this setting.
        cloudStorage.setDownloadPath(savePath);
        cloudStorage.download(params, new DownloadTaskCallBack() {

            @Override
            public void onStatusChanged(DownloadObserverInfo info) {
                if (null != callback) {
                    // Status 4 takes the completion path; 5, 6 and -1 become ERROR_DOWNLOAD_FAIL;
                    // any other status is ignored. Nothing at all is reported when callback is
                    // null.
                    if (info.getStatus() == 4) {
                        LogDebug.i("IMClientCore", "onStatusChanged filePath = " + info.getFilePath());
                        try {
                            String fileMd5 = FileUtil.getFileMd5(info.getFilePath());
                            // The finished file is renamed to its MD5 in the same folder; a failed
                            // rename gives null and is reported as ERROR_DOWNLOAD_FAIL.
                            String newFilePath = renameFileWithMd5(info.getFilePath(), fileMd5);
                            LogDebug.i("IMClientCore", "onStatusChanged newFilePath = " + newFilePath);
                            // The MD5 also becomes the stored file name, so later cache checks in
                            // downloadFile look for the renamed file.
                            if (null != newFilePath) {
                                info.setFilePath(newFilePath);
                                //更新数据库中的文件名
                                updateFileName(conContent, downLoadOriginal, fileMd5);
                                callback.onSuccess(info);
                            } else {
                                callback.onError(IMClientError.ERROR_DOWNLOAD_FAIL);
                            }

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            callback.onError(IMClientError.ERROR_DOWNLOAD_FAIL);
                        } catch (JSONException e) {
                            // A JSONException from updateFileName is only printed; the callback
                            // gets neither success nor error in that case.
                            e.printStackTrace();
                        }

                    } else if (info.getStatus() == 6
                            || info.getStatus() == 5
                            || info.getStatus() == -1) {
                        callback.onError(IMClientError.ERROR_DOWNLOAD_FAIL);
                    }
                }
            }

            @Override
            public void onRemoved(DownloadObserverInfo observerInfo) {

            }

            @Override
            public void onProgress(DownloadObserverInfo observerInfo) {

            }

            @Override
            public void onAdded(DownloadObserverInfo observerInfo) {

            }
        });
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The candidate must begin
     * with the folder path plus a separator, so the folder itself and a sibling such as /x/imgs
     * for /x/img do not match. I/O errors count as outside.
     */
    private static boolean isInsideFolder(File folder, File candidate) {
        try {
            String base = folder.getCanonicalPath();
            String path = candidate.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 将文件的名字修改为MD5
     *
     * @return 新的文件路径，文件不存在、没有MD5或改名失败时为null
     */
    private String renameFileWithMd5(String filePath, String md5) {
        // Returns null if the file is missing or md5 is null, and also when renameTo fails.
        File file = new File(filePath);
        String newPath = null;
        if (!file.exists() || md5 == null) {
            return newPath;
        } else {

            // Keeps everything up to and including the last "/" and appends the MD5. Example:
            // /data/img/photo.jpg with MD5 abc123 becomes /data/img/abc123, without an extension.
            newPath = filePath.substring(0, filePath.lastIndexOf("/") + 1) + md5;
            File newFile = new File(newPath);
            if (!file.renameTo(newFile)) {
                newPath = null;
            }

        }
        return newPath;
    }

    /**
     * fileName 更新到数据库中
     */
    private void updateFileName(CommonMsgContent conContent, boolean downLoadOriginal, String fileName) throws JSONException {
        // Writes the new name into the typed body for the message type and saves the whole content
        // again with saveMessage. Types outside the four cases are saved unchanged.
        int type = conContent.getMsgType();
        LogDebug.i("IMClientCore", "updateFileName: type is: " + type);
        switch (type) {
            case MessageConstant.MESSAGE_CONTENT_MSG_TYPE_IMG:
                ImageMsg img = ParseMsg.parse2ImageMsg(conContent);
                img.setName(fileName);
                conContent.setMsgBody(img.msg2String());
                break;
            case MessageConstant.MESSAGE_CONTENT_MSG_TYPE_AUDIO:
                AudioMsg audio = ParseMsg.parse2AudioMsg(conContent);
                audio.setName(fileName);
                conContent.setMsgBody(audio.msg2String());
                break;
            case MessageConstant.MESSAGE_CONTENT_MSG_TYPE_VIDEO:
                VideoMsg video = ParseMsg.parse2VideoMsg(conContent);
                // Mirrors the choice in downloadFile: the full video updates the name, and the
                // thumbnail updates the thumbnail name.
                if (downLoadOriginal) {
                    video.setName(fileName);
                } else {
                    video.setThumbnailName(fileName);
                }
                conContent.setMsgBody(video.msg2String());
                break;
            case MessageConstant.MESSAGE_CONTENT_MSG_TYPE_TEXT:
                PostRltVoice postVoice = ParseMsg.parse2PostVoiceRlt(conContent);
                if (null != postVoice) {
                    postVoice.setLocalName(fileName);
                }
                conContent.setPostRlt(postVoice.toString());
                break;
        }
        DatabaseManager.getInstance().saveMessage(conContent);
    }

    /**
     * 设置录音的存放路径
     *
     * @param path 路径地址
     */
    public void setRecordPath(String path) {
        // Static setter on PcmRecorder, so the path applies to every recorder, including one
        // already created.
        PcmRecorder.setAudioPath(path);
    }

    /**
     * Reuses one recorder until stopRecording releases it. The record type and the values 16000
     * and 30 given here take effect only when a new recorder is created.
     */
    public void startRecording(String recordType,
                               PcmRecorder.PcmRecordListener listener) {
        if (recorder == null) {
            recorder = new PcmRecorder(recordType, 16000, 30);
        }
        recorder.startRecord(listener);
        FlowerCollector.onEvent(context, "startRecording");
    }

    public void stopRecording() {
        // Releasing drops the recorder, so the next startRecording builds a new one with the type
        // passed then.
        releaseRecorder();
        FlowerCollector.onEvent(context, "stopRecod");
    }

    /**
     * Stops and drops any current player first so only one plays, then applies the fixed audio
     * format, loads the whole file into memory and starts playback.
     */
    public void startPlay(String filename, AudioPlayer.PlayerListener listener) {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer = null;
        }
        audioPlayer = new AudioPlayer(listener);
        Range range = buildAudioConfig();
        audioPlayer.setAudioFormat(range);
        // A file that cannot be opened or read gives null here, and that null is passed to
        // setData.
        byte[] data = readFileBytes(filename);
        audioPlayer.setData(data);
        //启动播放
        audioPlayer.play();
    }

    /**
     * Allocates a buffer the size of the file and fills it with one read call; it returns null if
     * the file cannot be opened or the read throws.
     */
    private byte[] readFileBytes(String path) {
        byte[] data = null;
        File file = new File(path);
        if (file != null) {
            FileInputStream fp = null;
            try {
                fp = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            if (fp != null) {
                // The length is cast to int, so the buffer size follows file.length() directly.
                data = new byte[(int) file.length()];
                try {
                    fp.read(data);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return data;
    }

    private Range buildAudioConfig() {
        // Range's start, end and step fields carry 16000, the mono channel configuration and the
        // 16-bit PCM encoding constant for AudioPlayer.setAudioFormat.
        Range range = new Range();
        range.start = 16000;
        range.end = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        range.step = AudioFormat.ENCODING_PCM_16BIT;
        return range;
    }

    public void resumePlay() {
        // Resumes the player kept from the last startPlay; after stopPlay that player is still
        // held, so resume is still passed to it.
        if (audioPlayer == null) {
            return;
        }
        audioPlayer.resume();
        FlowerCollector.onEvent(context, "startPcmPlay");
    }

    public void stopPlay() {
        if (audioPlayer == null) {
            return;
        }
        // The player is stopped but kept, unlike in startPlay, which also drops the previous
        // player.
        audioPlayer.stop();
        FlowerCollector.onEvent(context, "stopPlay");
    }

    public void pausePlay() {
        if (audioPlayer == null) {
            return;
        }

        audioPlayer.pause();
        FlowerCollector.onEvent(context, "pausePlay");
    }


    /**
     * 停止录音
     */
    private void releaseRecorder() {
        // stopRecord(true) is called before the reference is dropped, so the next startRecording
        // builds a fresh recorder.
        if (recorder != null) {
            recorder.stopRecord(true);
            recorder = null;
        }
    }

    /**
     * Online means the preference under the current-user-state key equals "1"; a missing value
     * defaults to "0" and counts as offline.
     */
    private boolean isUserOnline() {
        boolean flag = PreferenceStore.getInstance().getString(
                "com.iflytek.cloud.im.current_user_state", "0").equals("1");
        if (!flag) {
            LogDebug.w("IMClientCore", "current user was not online");
        }
        return flag;
    }

    /**
     * 检查用户在线状态
     */
    public void checkOnlineState(final ResultCallback<Boolean> callback) {
        // Without a user id, token or app id the answer is false through onSuccess, not an error.
        // Otherwise the server's "dvcstate" is queried, and only the entry for this device's form
        // factor counts: "pad" on tablets, "phone" otherwise, true only when it is 1.
        boolean stateIsOk = true;
        if (TextUtils.isEmpty(SessionManager.getCurrentUserId())
                || TextUtils.isEmpty(SessionManager.getToken()) || TextUtils.isEmpty(SessionManager.getAppId())) {
            stateIsOk = false;
        }

        if (!stateIsOk) {
            callback.onSuccess(false);
            return;
        }
        // The network is checked only after the local values pass, so a logged-out client gets
        // false even when offline.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            SessionManager.postError(callback, IMClientError.ERROR_NETWORK);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequest mRequest = RequestBuilder.isOnlineRequest();
                    String resp = HttpClientUtil.execute(mRequest);
                    if (TextUtils.isEmpty(resp)) {
                        SessionManager.postError(callback, IMClientError.ERROR_NULL_HTTP_RESP);
                    } else {
                        JSONObject obj = new JSONObject(resp);
                        int ret = IMClientError.ERROR_NULL_HTTP_RESP;
                        if (obj.has("ret")) {
                            ret = obj.getInt("ret");
                        }
                        if (ret == IMClientError.SERVER_SUCCESS) {
                            boolean stateResult = false;
                            JSONObject stateObj = obj.getJSONObject("dvcstate");
                            // The same DeviceUtil.isPad flag used at login decides which field is
                            // read, so a login from the other form factor does not count.
                            if (DeviceUtil.isPad(context)) {
                                if (stateObj.getInt("pad") == 1) {
                                    stateResult = true;
                                }
                            } else {
                                if (stateObj.getInt("phone") == 1) {
                                    stateResult = true;
                                }
                            }
                            callback.onSuccess(stateResult);
                        } else {
                            LogDebug.i("IMClientCore", "is online query error , ret = " + ret);
                            SessionManager.postError(callback, ret);
                        }
                    }
                } catch (HttpException e1) {
                    LogDebug.e("IMClientCore", "is online query failed :http request failed");
                    SessionManager.postError(callback, IMClientError.ERROR_HTTP_REQUEST);
                } catch (JSONException e) {
                    LogDebug.e("IMClientCore", "result is not format as json");
                    SessionManager.postError(callback, IMClientError.ERROR_JSON_SERVER);
                }
            }
        }).start();
    }
}
