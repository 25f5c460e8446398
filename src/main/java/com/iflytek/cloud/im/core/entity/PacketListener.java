package com.iflytek.cloud.im.core.entity;

import com.iflytek.cloud.im.core.entity.packet.Packet;

/**
 * 包监听器.
 */
public interface PacketListener {

    /**
     * 处理一个包.
     *
     * @param packet the packet to process.
     */
    void processPacket(Packet packet);

}
