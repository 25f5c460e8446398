/*
 * Turns an HTTP response into an HttpRequest packet by reading the method and URL from the status
 * line, passing the body on as text and copying the headers across.
 */
package com.iflytek.cloud.im.core.entity;

import com.iflytek.cloud.im.core.entity.packet.HttpRequest;
import com.iflytek.cloud.im.core.entity.packet.Packet;
import com.iflytek.cloud.im.core.exception.IMException;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.core.util.http.HttpResponse;

/**
 * 解析包的工具类
 */
public class PacketParser {

    public static Packet parserPacket(HttpResponse httpResponse)
            throws IMException {

        LogDebug.inter_d("PacketParser", "parserPacket start");

        HttpRequest packet = null;

        // A missing or empty body yields null rather than an exception, so callers must check for
        // null.
        if (httpResponse == null || httpResponse.getBody() == null
                || httpResponse.getBody().length == 0) {
            LogDebug.inter_w("PacketParser",
                    "parserPacket | httpResponse or body is null");
            return null;
        }

        // For the status line "POST /im/msg HTTP/1.1", type is POST and url is /im/msg. Any method
        // other than POST or GET throws IMException.
        String[] firstLine = httpResponse.getStatusLine().split(" ");
        String type = firstLine[0];
        String url = firstLine[1];
        if (type.equalsIgnoreCase("post")) {
            // new String(byte[]) decodes the body with the platform default charset.
            packet = HttpRequest.post(url, new String(httpResponse.getBody()));
        } else if (type.equalsIgnoreCase("get")) {
            packet = HttpRequest.get(url, new String(httpResponse.getBody()));
        } else {
            throw new IMException("error parse http response packet");
        }

        packet.addHeaders(httpResponse.getHeaders());

        return packet;
    }
}
