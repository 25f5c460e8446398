/*
 * Builds the text of an HTTP/1.1 request. The static post and get factories fix the method, path
 * and body, and headers can be added afterwards. getHead writes the request line, one line per
 * header and a blank line, and Packet.serialize then appends the body.
 */
package com.iflytek.cloud.im.core.entity.packet;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest extends Packet {
    /**
     * toString gives the verb that getHead writes at the start of the request line.
     */
    public enum Method {
        POST("POST"),
        GET("GET");
        private String value;

        private Method(String methodValue) {
            this.value = methodValue;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private String path;
    private String content;
    private Method method;

    private Map<String, String> headers;

    private HttpRequest(Method method, String path, String content) {
        this.method = method;
        this.path = path;
        this.content = content;

        // headers starts as an empty map and is never set back to null, so getHeaders and getHead
        // can iterate it without a null check.
        headers = new HashMap<String, String>();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }
    }


    public static HttpRequest post(String path, String content) {
        return new HttpRequest(Method.POST, path, content);
    }

    public static HttpRequest get(String path, String content) {
        return new HttpRequest(Method.GET, path, content);
    }

    public String getPath() {
        return path;
    }

    public String getContent() {
        return content;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put(key, value);
    }

    /**
     * Each entry goes through addHeader, so a key that is already present takes the new value.
     */
    public void addHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            addHeader(entry.getKey(), entry.getValue());
        }
    }

    public Method getMethod() {
        return method;
    }

    @Override
    public String getHead() {
        // Example: post("/a", "x") with header k=v gives "POST /a HTTP/1.1\r\nk: v\r\n\r\n", and
        // serialize appends "x". Header order follows HashMap iteration order, not insertion
        // order.
        StringBuffer sb = new StringBuffer();
        sb.append(getMethod().toString() + " " + getPath()
                + " HTTP/1.1" + crlf);
        for (Map.Entry<String, String> entry : getHeaders().entrySet()) {
            sb.append(entry.getKey() + ": " + entry.getValue() + crlf);
        }
        sb.append(crlf);
        return sb.toString();
    }

    @Override
    public String getBody() {
        // A null content serializes as an empty body.
        return getContent() != null ? getContent() : "";
    }
}
