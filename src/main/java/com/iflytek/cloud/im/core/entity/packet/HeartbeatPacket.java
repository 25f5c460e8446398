/*
 * Heartbeat packet with an empty head and the body "S", so serialize yields just "S".
 */
package com.iflytek.cloud.im.core.entity.packet;

public class HeartbeatPacket extends Packet {
    @Override
    public String getHead() {
        return "";
    }

    @Override
    public String getBody() {
        return "S";
    }
}
