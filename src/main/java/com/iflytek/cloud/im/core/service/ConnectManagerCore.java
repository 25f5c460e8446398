/*
 * Wraps one push connection to the messaging server and ties its outcomes to session and database
 * state. init builds a single shared instance whose connection gets a 60-second heartbeat and two
 * listeners: the caller's arrival handler and an ack manager built on that same connection.
 * connect must succeed before the database is created for the current user, and logout reverses
 * that by resetting sending messages, marking the database not ready and dropping the connection.
 * sendMessage records each send outcome in the message store, in the session's pending list and
 * through the callbacks.
 */
package com.iflytek.cloud.im.core.service;

import android.content.Context;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.core.connection.ReconnectCallback;
import com.iflytek.cloud.im.core.entity.RequestBuilder;
import com.iflytek.cloud.im.core.entity.packet.HttpRequest;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.entity.msg.ImMessage;
import com.iflytek.cloud.im.entity.msg.MessageConstant;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.listener.ResultCallback;
import com.iflytek.cloud.im.listener.SendMessageCallback;

public class ConnectManagerCore {
	private final static String url = "http://im.messaging.example:1208/im/v1/pushnode.do";
    private Context context;
    private static ConnectManagerCore instance;
    private ConnectManager connection;
    /**
     * Heartbeat period in milliseconds: 60 * 1000 = 60000, handed to the connection in the
     * constructor.
     */
    private int heartbeatInterval = 60 * 1000;

    private AckManager messageHandler;

    /**
     * The arrival handler is registered before the ack manager, and the ack manager is given this
     * same connection object.
     */
    public ConnectManagerCore(Context context, MsgArrivalHandler messageListener) {
        this.context = context;
        connection = new ConnectManager(this.context, url);
        connection.setHeartbeatInterval(heartbeatInterval);
        connection.addListener(messageListener);
        messageHandler = new AckManager(this.context, connection);

        connection.addListener(messageHandler);
    }

    public static ConnectManagerCore getInstance() {
        return instance;
    }

    /**
     * Only the first call builds the instance; later calls keep it and ignore their context and
     * listener. getInstance returns null until this has run once.
     */
    public static void init(Context context, MsgArrivalHandler messageListener) {
        if (instance == null) {
            instance = new ConnectManagerCore(context, messageListener);
        }
    }

    public void connect(final ResultCallback callback) {

        connection.connect(new ReconnectCallback() {
            @Override
            public void onSuccess() {
                // On success the timeout manager and user state are set before the database is opened.
                // Only then is the caller told, so callbacks find a ready store.
                SessionManager.timeoutManager.init();
                SessionManager.setUserState("1");
                LogDebug.d("ConnectManagerCore", "connect success,so try to create db");
                DatabaseManager.createInstance(context, SessionManager.getCurrentUserId());
                SessionManager.postSuccess(callback, SessionManager.getCurrentUserId());
            }

            @Override
            public void onFailure(int errCode) {
                LogDebug.e("ConnectManagerCore", "Connect Failed errCode" + errCode);
                SessionManager.postError(callback, errCode);
            }
        });
    }

    /**
     * The login request goes out through send with no result listener, so no outcome of it reaches
     * any caller from here.
     */
    public void login() {
        HttpRequest deviceLoginRequest = RequestBuilder.buildDeviceLoginRequest();
        connection.send(deviceLoginRequest);
    }

    public void logout(final ResultCallback callback) {
        HttpRequest deviceLogoutRequest = RequestBuilder.buildDeviceLogoutRequest();
        connection.sendWithCallback(deviceLogoutRequest, new ConnectManager.ConnectResultListener() {
            @Override
            public void onSuccess() {
                // Sending messages are reset while the database is still ready, because
                // resetSendingMessages returns early once ready is false. Only then is the store
                // disabled and the connection dropped, so later store calls get their empty
                // defaults.
                SessionManager.setUserState("0");
                DatabaseManager.getInstance().resetSendingMessages();
                DatabaseManager.getInstance().setReady(false);
                connection.disconnect();
                SessionManager.timeoutManager.clear();
                SessionManager.postSuccess(callback, SessionManager.getCurrentUserId());
            }

            @Override
            public void onFailure() {
                // A failed logout request is reported with the send-overtime code and leaves the
                // connection, the user state and the database as they were.
                SessionManager.postError(callback, IMClientError.ERROR_SEND_MSG_OVERTIME);
            }
        });
    }

    public void sendMessage(final ImMessage message, HttpRequest request, final long timeoutMillis, final MessageContent content, final SendMessageCallback callback) {
        connection.sendWithCallback(request, new ConnectManager.ConnectResultListener() {
            @Override
            public void onSuccess() {
                // Passing the request to the connection marks the message done locally. When a
                // callback is given, a timer is scheduled, and unless it is cancelled elsewhere
                // first, after timeoutMillis it reports ERROR_SEND_MSG_OVERTIME for the message id
                // and cancels itself.
                SessionManager.pendingMessages.remove(message);
                DatabaseManager.getInstance().updateMessageStatus(content.getCMsgID(), MessageConstant.MESSAGE_CONTENT_SEND_DONE);
                if (callback != null) {
                    SessionManager.timeoutManager.schedule(content, timeoutMillis, new MsgTimeoutManager.TimeoutListener() {
                        @Override
                        public void onTimeout(MessageContent expired) {
                            SessionManager.postSendFailure(callback, IMClientError.ERROR_SEND_MSG_OVERTIME, expired.getCMsgID());
                            SessionManager.timeoutManager.cancel(content);
                        }
                    });
                }
            }

            @Override
            public void onFailure() {
                LogDebug.e("ConnectManagerCore", "send message failed");
                // On failure the message is stored as unsent and dropped from the pending list.
                // The callback told about it is the one kept in the session map under the client
                // message id, and it receives ERROR_NO_CONNECT_TO_SERVER.
                DatabaseManager.getInstance().updateMessageStatus(content.getCMsgID(), MessageConstant.MESSAGE_CONTENT_SEND_UN);
                SessionManager.pendingMessages.remove(message);
                SendMessageCallback<String> callback = SessionManager.sendCallbacks.get(content.getCMsgID());
                if (callback != null) {
                    LogDebug.d("ConnectManagerCore", "notify sendmsg failed");
                    callback.onFaile(content.getCMsgID(), IMClientError.ERROR_NO_CONNECT_TO_SERVER);
                }
            }
        });
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
