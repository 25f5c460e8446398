/*
 * Sends blocking HTTP requests through HttpURLConnection and returns the body as a UTF-8 string.
 * execute, post and request each settle the method, URL, headers and body and hand them to send.
 * send applies a 15 s connect and a 30 s read timeout and writes a POST body. It turns a non-2xx
 * status or an I/O failure into HttpException. extractHost and resolveHost take a URL's host and
 * look it up.
 */
package com.iflytek.cloud.im.core.util.http;

import com.iflytek.cloud.im.core.entity.packet.HttpRequest;
import com.iflytek.cloud.im.core.exception.HttpException;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.util.io.FileUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * 阻塞式HTTP/HTTPS请求工具，基于HttpURLConnection
 */
public class HttpClientUtil {
    private static final String TAG = "HttpClientUtil";
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    /**
     * 发送请求，返回响应体
     */
    public static String execute(HttpRequest request) throws HttpException {
        return send(request.getMethod().toString(), request.getPath(), request.getHeaders(),
                request.getContent());
    }

    /**
     * POST一段JSON文本，返回响应体
     */
    public static String post(String url, String content) throws HttpException {
        return send("POST", url, null, content);
    }

    /**
     * GET请求，params不为空时作为查询参数
     */
    public static String request(String url, Map<String, String> params) throws HttpException {
        StringBuilder sb = new StringBuilder(url.trim());
        if (params != null && !params.isEmpty()) {
            sb.append(url.contains("?") ? "&" : "?");
            boolean first = true;
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (!first) {
                        sb.append("&");
                    }
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    first = false;
                }
            } catch (UnsupportedEncodingException e) {
                throw new HttpException("encode params failed", e);
            }
        }
        return send("GET", sb.toString(), null, null);
    }

    /**
     * 取url中的主机名，无法解析时返回空串
     */
    public static String extractHost(String url) {
        try {
            String host = new URI(url.trim()).getHost();
            // A URI without a host, such as a relative path, gives an empty string; a null or
            // malformed url lands in the catch and gives the same.
            return host == null ? "" : host;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 解析主机名为IP地址
     *
     * @throws IllegalStateException 无法解析时
     */
    public static String resolveHost(String host) {
        try {
            // Blocks while DNS is queried; a literal IP address comes back unchanged.
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("resolve host failed: " + host, e);
        }
    }

    private static String send(String method, String url, Map<String, String> headers,
                               String content) throws HttpException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url.trim()).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod(method);
            conn.setUseCaches(false);
            boolean hasContentType = false;
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                    // A Content-Type the caller supplied, in any letter case, is remembered so the
                    // JSON default below does not replace it.
                    hasContentType |= "Content-Type".equalsIgnoreCase(entry.getKey());
                }
            }
            // A body is written only for POST; content passed with any other method is ignored.
            if (content != null && "POST".equals(method)) {
                byte[] body = content.getBytes("UTF-8");
                if (!hasContentType) {
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                }
                conn.setDoOutput(true);
                // Fixed-length mode sends the exact Content-Length and streams the body instead of
                // buffering it.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            // The status code is carried inside the HttpException.
            if (status < 200 || status >= 300) {
                throw new HttpException("http status " + status + " from " + url,
                        new IOException(conn.getResponseMessage()), status);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new String(FileUtils.readStream(conn.getInputStream()), "UTF-8");
        } catch (IOException e) {
            LogDebug.e(TAG, method + " " + url + " failed", e);
            throw new HttpException("http request failed: " + url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
