/*
 * Owns the single IMConnection and its heartbeat. connect starts a ConnectTask thread, which
 * resolves the server address and, when no connection object exists, creates one, wires the
 * listeners and registers the heartbeat alarm. It then connects and reports through the callback
 * and an analytics event. Incoming packets fan out to the registered MsgArrivalHandlers, and a
 * separate packet listener completes pending send callbacks. Each alarm calls sendHeartbeat, which
 * sends, skips, or tears down and hands over to ReconnectionManager. disconnect drops the
 * connection and the alarm, so the next connect starts from a fresh connection.
 */
package com.iflytek.cloud.im.core.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.core.connection.IMConnection;
import com.iflytek.cloud.im.core.connection.PushAddressResolver;
import com.iflytek.cloud.im.core.connection.ReconnectCallback;
import com.iflytek.cloud.im.core.connection.ReconnectionManager;
import com.iflytek.cloud.im.core.entity.PacketListener;
import com.iflytek.cloud.im.core.entity.packet.HeartbeatPacket;
import com.iflytek.cloud.im.core.entity.packet.Packet;
import com.iflytek.cloud.im.core.exception.IMException;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.util.device.NetworkUtils;
import com.iflytek.util.time.TimeUtils;
import com.iflytek.sunflower.FlowerCollector;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectManager implements PacketListener {

    /**
     * onSuccess runs once the sent packet is reported back to packetListener; onFailure runs right
     * away when sendWithCallback finds no live connection.
     */
    interface ConnectResultListener {
        void onSuccess();

        void onFailure();
    }

    private final String TAG = "ConnectManager";

    /**
     * Guarded by the synchronized connect, so at most one ConnectTask runs at a time.
     */
    private Thread connectThread;
    private Context context;
    private PushAddressResolver addressResolver;
    private IMConnection connection;
    private ReconnectionManager connectionHandler;
    /**
     * Completes pending callbacks. It is registered on each new connection next to this class's
     * own receive handling.
     */
    private PacketListener packetListener;
    private PendingIntent heartbeatIntent;
    private BroadcastReceiver heartbeatReceiver;

    private CopyOnWriteArrayList<MsgArrivalHandler> listeners;

    /**
     * In milliseconds. It should be set through setHeartbeatInterval before connecting, because it
     * drives both the alarm delay and the heartbeat checks.
     */
    private int heartbeatInterval;

    /**
     * Keys are matched by Packet.equals, which Packet and the subclasses shown here inherit from
     * Object. So a callback completes only when the connection reports the very same packet
     * object.
     */
    private Map<Packet, ConnectResultListener> pendingCallbacks = new ConcurrentHashMap<>();

    public ConnectManager(Context context, String address) {
        this.context = context;
        addressResolver = new PushAddressResolver(address);
        this.listeners = new CopyOnWriteArrayList<>();
        packetListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                ConnectResultListener listener = pendingCallbacks.get(packet);
                if (listener != null) {
                    // The entry is removed before onSuccess runs, so each registered callback
                    // fires at most once.
                    pendingCallbacks.remove(packet);
                    listener.onSuccess();
                }
            }
        };
    }

    /**
     * Always returns 0, and the outcome arrives through the callback. When a task is already
     * running, the callback passed here is never called.
     */
    public synchronized int connect(final ReconnectCallback listener) {
        if (connectThread != null && connectThread.isAlive()) {
            LogDebug.d(TAG, "connect | connectThread is running");
        } else {
            connectThread = new Thread(new ConnectTask(listener));
            connectThread.setName("ConnectManager_ConnectThread");
            connectThread.start();
        }
        return 0;
    }

    public void disconnect() {
        if (connection != null) {
            // Setting connection to null makes the next ConnectTask build a fresh connection and
            // register the heartbeat again.
            connection.reset();
            connection = null;
        }
        unregisterHeartbeat();
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    private void initConnection(IMConnection connection) {
        this.connection = connection;
        //这里放入重连管理辅助类，是连接的监听器之一
        connectionHandler = new ReconnectionManager(this, this.connection);
        this.connection.addConnectionListener(connectionHandler);
        // Only handlers added before this point become connection listeners. Later ones still
        // receive packets through processPacket, but not connection events, until the next
        // initConnection.
        for (MsgArrivalHandler listener : listeners) {
            this.connection.addConnectionListener(listener);
        }
    }

    public void addListener(MsgArrivalHandler listener) {
        // A handler already present is ignored, so each one is notified once per packet.
        if (this.listeners.contains(listener)) {
            return;
        }

        this.listeners.add(listener);
    }

    @Override
    public void processPacket(Packet packet) {
        // Packets are dispatched to every handler in registration order. A null packet is dropped.
        if (packet != null) {
            for (MsgArrivalHandler listener : listeners) {
                listener.onArrived(packet);
            }
        }
    }

    public void setHeartbeatInterval(int interval) {
        heartbeatInterval = interval;
    }

    public void send(final Packet request) {
        sendWithCallback(request, null);
    }

    public void sendWithCallback(final Packet packet, ConnectResultListener listener) {
        if (listener != null) {
            // The callback is stored before sending, so a reply that is reported quickly still
            // finds it.
            pendingCallbacks.put(packet, listener);
        }
        if (connection != null && connection.isConnected()) {
            connection.sendPacket(packet);
        } else if (listener != null) {
            listener.onFailure();
        }
    }

    private void registerHeartbeat() {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context
                .ALARM_SERVICE);
        // Builds the broadcast intent that the receiver below listens for, so alarm and receiver
        // share the "IM_ALARM_ACTION" action.
        heartbeatIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                "IM_ALARM_ACTION"), 0x0);
        heartbeatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each alarm is one-shot, so the receiver both sends and schedules the next alarm,
                // which keeps the chain going.
                sendHeartbeat();
                scheduleHeartbeat(heartbeatIntent, alarmManager);
            }
        };
        this.context.registerReceiver(heartbeatReceiver, new IntentFilter("IM_ALARM_ACTION"));
        scheduleHeartbeat(this.heartbeatIntent, alarmManager);
    }

    private void unregisterHeartbeat() {
        // Nothing to undo before the first connect or once an earlier disconnect undid it.
        if (heartbeatReceiver == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context
                .ALARM_SERVICE);
        // The pending alarm is cancelled before the receiver is unregistered, and
        // heartbeatReceiver is nulled so a second call returns early.
        alarmManager.cancel(heartbeatIntent);
        this.context.unregisterReceiver(heartbeatReceiver);
        heartbeatReceiver = null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void scheduleHeartbeat(PendingIntent pendingIntent,
                                   AlarmManager alarmManager) {
        Calendar calendar = Calendar.getInstance();
        // The interval is added to the millisecond field, and the lenient default Calendar carries
        // the overflow: 60000 ms moves the trigger one minute ahead.
        calendar.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND) + nextInterval());
        long triggerTime = calendar.getTimeInMillis();
        // From KitKat on, AlarmManager.set is inexact, so setExact is used to keep heartbeats on
        // schedule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }

    /**
     * Shift count for the offline back-off, kept between 0 and 5 after each call.
     */
    int intervalIndex = 0;

    // Uses the base interval while the network is up, otherwise backs off exponentially
    private int nextInterval() {
        int interval;
        if (NetworkUtils.isNetworkAvailable(context)) {
            interval = heartbeatInterval;
            intervalIndex = 0;
            LogDebug.d(TAG, "getInterval | interval = " + interval + ", intervalIndex = "
                    + intervalIndex);
        } else {
            // Example with 60000: offline calls return 60000, 120000, 240000, 480000, 960000, then
            // 1920000 for every later offline call, which is 32 times the base. Any online call
            // resets to the base.
            interval = heartbeatInterval << intervalIndex++;
            intervalIndex = intervalIndex < 5 ? intervalIndex : 5;
            LogDebug.d(TAG, "getInterval | interval = " + interval + ", intervalIndex = "
                    + intervalIndex);
        }

        return interval;
    }

    public void sendHeartbeat() {
        // With no live connection there is nothing to probe, so the code goes straight to
        // reconnecting.
        if (!isConnected()) {
            LogDebug.d(TAG, "sendHeartbeatMessage | connection is closed must be in reconnect " +
                    "process");
            reconnect();
            return;
        }

        try {
            long currentAliveTimeInMs = System.currentTimeMillis();
            long lastActiveTime = connection.getLastSentTime();
            long timeSinceLastActivity = currentAliveTimeInMs - lastActiveTime;
            long connectionAliveTimeInMs = connection.getLastReceivedTime();

            // Skips the heartbeat if something was sent within a quarter interval: with 240000 ms,
            // any send in the last 60000 ms counts. A negative gap, from the clock moving back,
            // does not skip.
            if (timeSinceLastActivity >= 0 && timeSinceLastActivity <= heartbeatInterval / 4) {
                LogDebug.i(TAG, "sendHeartbeatMessage | it is too frequent");
            } else if (isHeartbeatTimeout(currentAliveTimeInMs, lastActiveTime,
                    connectionAliveTimeInMs)) {
                reconnect();
                LogDebug.d(TAG, "sendHeartbeatMessage | currentTime - lastRecvTime > 2 * " +
                        "heartbeatInterval, shutdown and reconnect");
            } else {
                // Sent without a callback, so a failed heartbeat only shows up through the next
                // timeout check.
                send(new HeartbeatPacket());
            }
        } catch (Exception e) {
            // Exceptions from the checks or the send are logged and swallowed, so the receiver
            // still schedules the next alarm.
            LogDebug.d(TAG, "sendHeartbeatMessage | error");
        }
    }

    private boolean isHeartbeatTimeout(long currentAliveTimeInMs, long lastActiveTime, long
            connectionAliveTimeInMs) {
        LogDebug.d(TAG, "isHeartUnReach | currentTime:" + TimeUtils.formatTime(currentAliveTimeInMs)
                + ", lastActiveTime: " + TimeUtils.formatTime(lastActiveTime) + ", lastRecvTime: "
                + TimeUtils.formatTime(connectionAliveTimeInMs));
        // Times out only when the last send is newer than the last receive and nothing has arrived
        // for more than the interval plus two minutes. With 60000 ms, that is over 180000 ms of
        // silence after an unanswered send.
        return lastActiveTime >
                connectionAliveTimeInMs && (currentAliveTimeInMs -
                connectionAliveTimeInMs) > heartbeatInterval + 120000;
    }

    private void reconnect() {
        // disconnect also cancels the heartbeat, and the next successful connect registers it
        // again. This relies on connectionHandler having been set by an earlier initConnection.
        disconnect();
        connectionHandler.reconnect();
    }

    private class ConnectTask implements Runnable {

        private ReconnectCallback callback;

        public ConnectTask(ReconnectCallback callback) {
            this.callback = callback;
        }

        private void notifySuccess() {
            if (callback != null) {
                callback.onSuccess();
            }
        }

        private void notifyFailure(int errCode) {
            if (callback != null) {
                callback.onFailure(errCode);
            }
        }

        /**
         * One map per task. It records conn_error as "0" or the socket error code for the
         * analytics event sent at the end of run.
         */
        HashMap<String, String> statusParams = new HashMap<String, String>();


        @Override
        public void run() {
            LogDebug.i(TAG, "ConnectTask.run()...");
            // Address lookup runs on this background thread, and an empty ip ends the task early
            // without sending the analytics event.
            addressResolver.fetchAddress();
            String ip = addressResolver.getIp();
            int port = addressResolver.getPort();
            if (TextUtils.isEmpty(ip)) {
                LogDebug.w(TAG, "server ip is empty after requestAddress");
                notifyFailure(IMClientError.ERROR_SOCKET_FAILED);
                return;
            }

            if (!isConnected()) {
                try {
                    // A connection object left from a failed attempt is reused, so listeners and
                    // the heartbeat are set up only once per connection object.
                    if (connection == null) {
                        IMConnection newConnection = new IMConnection();
                        newConnection.addReceiveListener(ConnectManager.this);
                        newConnection.addPacketListener(packetListener);
                        initConnection(newConnection);
                        //心跳注册
                        registerHeartbeat();
                        LogDebug.i(TAG, "ConnectTask.run | IM connected successfully");
                    }

                    // Failure surfaces as IMException, which is reported as ERROR_SOCKET_FAILED
                    // below.
                    connection.connect(ip, port);

                    if (connection.isConnected()) {
                        notifySuccess();
                        statusParams.put("conn_error", "0");
                    }
                } catch (IMException e) {
                    LogDebug.e(TAG, "ConnectTask.run | IM connection failed", e);
                    notifyFailure(IMClientError.ERROR_SOCKET_FAILED);
                    statusParams.put("conn_error", String.valueOf(IMClientError
                            .ERROR_SOCKET_FAILED));
                }
            } else {
                LogDebug.i(TAG, "ConnectTask.run | push connected already");
                notifySuccess();
                statusParams.put("conn_error", "0");
            }
            FlowerCollector.onEvent(context, "connection", statusParams);
        }
    }
}
