/*
 * Android Service that, while it runs, listens for connectivity broadcasts and calls the static
 * NetworkListener each time the active network is connected. The broadcast that arrives right
 * after registration only clears awaitingFirstBroadcast and never reaches the listener. The
 * listener is static, so it is shared by every instance and may be set before or after the service
 * starts.
 */
package com.iflytek.cloud.im.core.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.iflytek.cloud.im.core.util.LogDebug;

import java.io.Serializable;

public class NetWorkStateMonitor extends Service {


    public interface NetworkListener extends Serializable {

        void onConnected();
    }

    /**
     * Static, so it outlives service instances and is read on every broadcast. null means nobody
     * is notified.
     */
    private static NetworkListener listener;

    public static void setListener(NetworkListener listener) {
        NetWorkStateMonitor.listener = listener;
    }

    private ConnectivityReceiver receiver;
    /**
     * True from onCreate until the first broadcast (the state at registration), so a connected
     * first broadcast does not call onConnected.
     */
    private boolean awaitingFirstBroadcast;

    @Override
    public void onCreate() {
        super.onCreate();
        awaitingFirstBroadcast = true;
        registerReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Adds nothing to the default start behaviour; the receiver is already registered in
        // onCreate.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered, so the failure is
            // logged and onDestroy still completes.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            LogDebug.e("NetWorkStateMonitor", "unRegisterReceiver fail " + e);
        }
        super.onDestroy();
    }

    private void registerReceiver() {
        receiver = new ConnectivityReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);
    }

    class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                // With no active network, the change is only logged and the listener is not
                // called.
                if (info == null) {
                    LogDebug.w("NetWorkChange", "network breaked");
                } else if (NetworkInfo.State.CONNECTED == info.getState()) {
                    LogDebug.d("NetWorkChange", "network connected");
                    if (!awaitingFirstBroadcast && listener != null) {
                        listener.onConnected();
                    }
                }
                // Cleared after any broadcast for which the ConnectivityManager was available,
                // including a disconnected one, so later connections notify the listener.
                awaitingFirstBroadcast = false;
            }
        }
    }
}
