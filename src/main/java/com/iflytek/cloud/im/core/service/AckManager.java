/*
 * Acknowledges every arrived packet by sending a message-ack request built by RequestBuilder. The
 * ack carries a sync id that counts arrivals since the last successful connection. ConnectManager
 * calls onArrived for each incoming packet, and the connection events reset the counter.
 */
package com.iflytek.cloud.im.core.service;

import android.content.Context;

import com.iflytek.cloud.im.core.entity.RequestBuilder;
import com.iflytek.cloud.im.core.entity.packet.Packet;
import com.iflytek.cloud.im.core.util.LogDebug;

import java.util.concurrent.atomic.AtomicLong;

public class AckManager extends MsgArrivalHandler {
    private final String tag = "AckManager";

    private ConnectManager connection;
    /**
     * Atomic because onArrived and onConnectionSuccessful may run on different threads.
     */
    private AtomicLong syncId;

    public AckManager(Context context, ConnectManager connection) {
        this.connection = connection;
        this.syncId = new AtomicLong(0);
    }

    @Override
    public void onConnectionSuccessful() {
        super.onConnectionSuccessful();
        LogDebug.d(tag, "onConnectStatusChanged | it' connected, reset syncId");
        // Resetting on each new connection restarts the ack sequence at 1.
        syncId.set(0);
    }

    private void sendAck(long syncId) {
        // With no ConnectManager the ack is silently dropped.
        if (connection != null) {
            connection.send(RequestBuilder.buildMsgAckRequest(syncId));
        }
    }

    @Override
    public void onArrived(Packet packet) {
        // getAndIncrement plus one yields the post-increment value atomically: after a reset, the
        // first arrival acks 1 and the second acks 2.
        long currentSyncId = syncId.getAndIncrement() + 1;
        LogDebug.d(tag, "onArrived | ancrement syncId = " + currentSyncId);
        sendAck(currentSyncId);
    }
}
