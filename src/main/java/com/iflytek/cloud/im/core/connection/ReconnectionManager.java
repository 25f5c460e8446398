/*
 * Drives automatic reconnection through ConnectManager. A connection error that is not a stream
 * "conflict" starts a background thread that makes up to three attempts, waiting 1 s, 10 s and
 * then 60 s before each, and stops waiting or trying as soon as ConnectManager reports it is
 * connected. A network-up event from NetWorkStateMonitor triggers an immediate attempt instead.
 * Success is passed to the callback as onConnectionClosed and failure as onReconnectionFailed, and
 * onConnectionSuccessful resets the counters.
 */
package com.iflytek.cloud.im.core.connection;

import com.iflytek.cloud.im.core.exception.IMException;
import com.iflytek.cloud.im.core.exception.StreamError;
import com.iflytek.cloud.im.core.service.ConnectManager;
import com.iflytek.cloud.im.core.service.NetWorkStateMonitor;
import com.iflytek.cloud.im.core.util.LogDebug;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 重新连接管理类
 */
public class ReconnectionManager extends ConnectionAdapter {
    private final String TAG = "ReconnectionManager";

    private final ConnectManager connectManager;
    private ConnectionListener callback;

//  重新连接线程
    private Thread reconnectThread;
    private Runnable attemptRunnable;

//  重新连接时间间隔：
    private final int maxAttempts = 3;
    private final int initialDelayMs = 1000;
    private final int secondDelayMs = 10000;
    private final int maxDelayMs = 60 * 1000;

    /**
     * Connects at once on the monitor's thread, without the attempt limit or the connected check
     * the background thread applies.
     */
    private NetWorkStateMonitor.NetworkListener networkStateListener = new NetWorkStateMonitor.NetworkListener() {
        @Override
        public void onConnected() {
            attemptConnect();
        }
    };


    /**
     * The wait is slept in slices of this size; for example, a 10000 ms delay is ten 1000 ms
     * sleeps, with the connection state checked between them.
     */
    private int retryDelayMs = 1000;
    /**
     * Counts attempts in the current run; reconnect() resets it when a new thread starts, and
     * onConnectionSuccessful resets it as well.
     */
    private int attemptCount;

    /**
     * A running total across runs that is only logged, and cleared on a successful connection.
     */
    private AtomicInteger reconnectCount = new AtomicInteger(0);

    public ReconnectionManager(ConnectManager connectManager, ConnectionListener callback)
    {
        this.connectManager = connectManager;
        this.callback = callback;
        NetWorkStateMonitor.setListener(networkStateListener);
        this.attemptRunnable = new Runnable() {
            @Override
            public void run() {
                LogDebug.d(TAG, "attemptRunnable.run | attemptCount = "+attemptCount);
                int remainingMs;
                while (isReconnectionAllowed()  && attemptCount < maxAttempts) {

                    // Picked before attemptCount is incremented, so the first pass waits 1000 ms,
                    // the second 10000 ms and the third 60000 ms.
                    remainingMs = nextDelay();

                    LogDebug.d(TAG, "attemptRunnable.run | attemptCount = "+attemptCount
                        + ", remainingSeconds = "+remainingMs+"ms");

                    while (isReconnectionAllowed() && remainingMs > 0) {
                        try {
                            // 按retryDelayMs分段等待，期间可因已连接而提前结束
                            Thread.sleep(retryDelayMs);
                            remainingMs = remainingMs - retryDelayMs;
                            // For example, with 10000 ms remaining, the first slice leaves 9000,
                            // so 9 seconds is reported.
                            notifyAttemptToReconnectIn(remainingMs / 1000);
                        } catch (InterruptedException e) {
                            LogDebug.e(TAG, "", e);
                            // An interrupt does not end the wait; remainingMs is not reduced, so
                            // that slice is slept again.
                            notifyReconnectionFailed(e);
                        }
                    }

                    // Checked again because the connection may have come up during the wait.
                    if (isReconnectionAllowed()) {
                        LogDebug.d(TAG, "attemptRunnable.run | connecting!!!!!");
                        attemptCount++;
                        int hasReconnCount = reconnectCount.getAndIncrement();

                        // The loop does not wait for this attempt's callback; if the connection
                        // comes up, the next isReconnectionAllowed check ends the loop.
                        attemptConnect();
                        LogDebug.d(TAG, "attemptRunnable.run | connecting!!!!! hasReconnCount = "+hasReconnCount);
                    }
                }
            }
        };
    }

    private  boolean isReconnectionAllowed()
    {
        return !connectManager.isConnected();
    }

    /**
     * Only one reconnect thread runs at a time; a call made while one is alive is only logged.
     */
    public void reconnect()
    {
        if(isReconnectionAllowed())
        {
            if(reconnectThread != null && reconnectThread.isAlive())
            {
                LogDebug.d(TAG, "reconnect | reconnectionThread is running");
            }
            else
            {
                // Resetting gives the new run its full three attempts, starting again at the 1 s
                // delay.
                this.attemptCount = 0;

                reconnectThread = new Thread(attemptRunnable);
                reconnectThread.setName("PushConnection_Reconnection_Thread");

                reconnectThread.setDaemon(true);
                reconnectThread.start();

            }
        }
        else {
            LogDebug.d(TAG, "reconnect | isReconnectionAllowed() == false");
        }
    }

    private int nextDelay() {
        int delay;
        if (attemptCount == 0) {
            delay=initialDelayMs;
        } else if (attemptCount == 1) {
            delay=secondDelayMs;
        }
        else {
            delay = maxDelayMs;
        }

        return delay;
    }


   private void attemptConnect(){
       LogDebug.d(TAG, "start to reconnect");
         connectManager.connect(new ReconnectCallback() {
            @Override
            public void onSuccess() {
                // A successful reconnect is passed to the callback as onConnectionClosed.
                callback.onConnectionClosed();
            }

            @Override
            public void onFailure(int erroCode) {
                // The error code is dropped, and the callback receives a null exception.
                notifyReconnectionFailed(null);
            }
        });
   }

    protected void notifyReconnectionFailed(Exception e) {
        LogDebug.d(TAG, "notifyReconnectionFailed");
        // The failure is not reported if the connection came up in the meantime.
        if (isReconnectionAllowed()) {
            callback.onReconnectionFailed(e);
        }
    }

    protected void notifyAttemptToReconnectIn(int seconds) {
        LogDebug.d(TAG, "notifyAttemptToReconnectIn | attemp reconnected in "+seconds+"s");
    }

    @Override
    public void onConnectionClosedOnError(Exception e) {
        LogDebug.d(TAG, "connectionClosedOnError");
        // A stream error with code "conflict" ends here without reconnecting; every other
        // exception type, or an IMException without a stream error, falls through.
        if (e instanceof IMException) {
            StreamError error = ((IMException) e).getStreamError();
            if (null != error && "conflict".equals(error.getCode())) {
                // 冲突错误不重连
                return;
            }
        }
        LogDebug.d(TAG, "isReconnectionAllowed ==>> "+isReconnectionAllowed());
        if (isReconnectionAllowed()) {
            reconnect();
        }
    }

    @Override
    public void onConnectionSuccessful() {
        LogDebug.d(TAG, "connectionSuccessful");
        // Resetting both counters means the next error run starts again with the 1 s delay.
        attemptCount = 0;
        reconnectCount.getAndSet(0);
    }

}
