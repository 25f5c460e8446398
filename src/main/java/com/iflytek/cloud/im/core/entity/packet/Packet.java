/*
 * Base type for wire packets: serialize is the subclass head followed directly by its body.
 */
package com.iflytek.cloud.im.core.entity.packet;

public abstract class Packet {
    protected final String crlf = "\r\n";

    public String serialize() {
        return getHead() + getBody();
    }

    public abstract String getHead();

    public abstract String getBody();
}
