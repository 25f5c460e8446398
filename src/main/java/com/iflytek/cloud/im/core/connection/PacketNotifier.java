/*
 * A Runnable that hands one packet to each listener in the list, in list order, on whichever
 * executor thread runs it. An exception from a listener ends the loop, so later listeners are
 * skipped for that packet.
 */
package com.iflytek.cloud.im.core.connection;

import com.iflytek.cloud.im.core.entity.PacketListener;
import com.iflytek.cloud.im.core.entity.packet.Packet;

import java.util.List;

/**
 *  消息通知类
 */
class PacketNotifier implements Runnable {

    /**
     * 需要通知的消息
     */
    private Packet packet = null;
    /**
     * 消息监听器
     */
    private List<PacketListener> listeners = null;


    public PacketNotifier(Packet packet,
                          List<PacketListener> listeners) {
        this.packet = packet;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (PacketListener listener : listeners) {
            listener.processPacket(packet);
        }
    }

}
