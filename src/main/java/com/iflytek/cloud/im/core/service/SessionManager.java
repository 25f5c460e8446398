/*
 * Static session state shared across the IM client. It holds a list of pending messages, send
 * callbacks by string key, a single MsgTimeoutManager, and helpers that post result callbacks to
 * the main thread. Session identifiers are stored in PreferenceStore under fixed keys, and their
 * getters return an empty string when nothing is stored.
 */
package com.iflytek.cloud.im.core.service;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.cloud.im.core.util.PreferenceStore;
import com.iflytek.cloud.im.entity.msg.ImMessage;
import com.iflytek.cloud.im.listener.ResultCallback;
import com.iflytek.cloud.im.listener.SendMessageCallback;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    /**
     * A Vector, so each single call is synchronized; iterating while other threads change it still
     * needs external locking.
     */
    public static Vector<ImMessage> pendingMessages = new Vector<ImMessage>();
    /**
     * ConcurrentHashMap rejects null keys and values, so a null key or callback throws on put.
     */
    public static Map<String, SendMessageCallback<String>> sendCallbacks = new ConcurrentHashMap<String, SendMessageCallback<String>>();

    public static MsgTimeoutManager timeoutManager = new MsgTimeoutManager();
    /**
     * Created when the class loads and bound to the main looper, so every posted callback runs on
     * the UI thread whatever thread posts it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static <T> void postSuccess(final ResultCallback<T> callback, final T data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The null check is inside the Runnable, so a null callback posts a task that does
                // nothing.
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }
        });
    }

    public static <T> void postError(final ResultCallback<T> callback, final int errorCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(errorCode);
                }
            }
        });
    }

    /**
     * Adds an id that is passed to onSuccess along with the data.
     */
    public static <T> void postSendSuccess(final SendMessageCallback<T> callback, final
    T data, final long id) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(data, id);
                }
            }
        });
    }

    public static <T> void postSendFailure(final SendMessageCallback<T> callback, final int code,
                                           final T data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    // onFaile takes the data first and the code second, the reverse of this
                    // method's parameter order.
                    callback.onFaile(data, code);
                }
            }
        });
    }

    /**
     * Persisted, so the value survives restarts until it is overwritten.
     */
    public static void setCurrentUserId(final String userId) {
        PreferenceStore.getInstance().putString("com.iflytek.cloud.im.current_user_id", userId);
    }

    public static String getCurrentUserId() {
        // An empty string, not null, means no user has been stored.
        String str = PreferenceStore.getInstance().getString("com.iflytek.cloud.im.current_user_id", "");
        return str;
    }

    public static void setAppId(final String appId) {
        PreferenceStore.getInstance().putString("com.iflytek.cloud.im.appId", appId);
    }

    public static String getAppId() {
        String str = PreferenceStore.getInstance().getString("com.iflytek.cloud.im.appId", "");
        return str;
    }

    public static void setDeviceId(final String deviceId) {
        PreferenceStore.getInstance().putString("com.iflytek.cloud.im.deviceId", deviceId);
    }

    public static String getDeviceId() {
        String str = PreferenceStore.getInstance().getString("com.iflytek.cloud.im.deviceId", "");
        return str;
    }

    public static String getToken() {
        // The token key uses an underscore form, unlike the dotted keys used for the other values.
        String token = PreferenceStore.getInstance().getString("com.iflytek.cloud.im_token", "");
        return token;
    }

    public static void setToken(String token) {
        PreferenceStore.getInstance().putString("com.iflytek.cloud.im_token", token);
    }

    /**
     * Stored under its own key; nothing in this class reads it back.
     */
    public static void setUserState(final String state) {
        PreferenceStore.getInstance().putString("com.iflytek.cloud.im.current_user_state", state);
    }

    public static void setSid(final String sid) {
        PreferenceStore.getInstance().putString("com.iflytek.cloud.im.sid", sid);
    }

    public static String getSid() {
        String str = PreferenceStore.getInstance().getString("com.iflytek.cloud.im.sid", "");
        return str;
    }

    public static String getDid() {
        // Empty until setDid stores a value.
        String str = PreferenceStore.getInstance().getString("com.iflytek.cloud.im.did", "");
        return str;
    }

    public static void setDid(final String did) {
        PreferenceStore.getInstance().putString("com.iflytek.cloud.im.did", did);
    }
}
