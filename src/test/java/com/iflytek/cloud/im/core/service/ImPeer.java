/*
 * Acts as a second chat user over plain HTTP and a raw socket. login runs the HTTP sign-in steps
 * in order, opens the push socket, sends a device_login frame and starts a reader thread. After
 * that, send and sendText write framed requests, and next takes the pushes the reader has parsed
 * into the shared queue. send, sendText and next all depend on the socket and reader that login
 * sets up.
 */
package com.iflytek.cloud.im.core.service;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The other party of a chat in the tests: a plain HTTP and socket client speaking the IM protocol. */
class ImPeer {
    static final String API = "https://chat-server.example:444/v1/";
    final String uid, appid, token = "peer-token";
    String did, sid;
    Socket socket;
    final BlockingQueue<JSONObject> pushes = new LinkedBlockingQueue<>();

    ImPeer(String uid, String appid) {
        this.uid = uid;
        this.appid = appid;
    }

    /**
     * Headers come as name, value pairs. Any failure while reading or parsing the response, an
     * error status included, surfaces as an IOException.
     */
    static JSONObject post(String url, JSONObject body, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    JSONObject api(String path, JSONObject body) throws Exception {
        // Adds uid, appid and token to the caller's own body object, and also sends appid and
        // token as headers.
        return post(API + path, body.put("uid", uid).put("appid", appid).put("token", token),
                "X-Appid", appid, "X-Token", token);
    }

    /** Signs in on a new device and opens the long connection. */
    ImPeer login() throws Exception {
        // The gateway answer supplies the device id and the session id that the later steps use.
        JSONObject t = post("http://im-gateway.example/login.do", new JSONObject().put("appid", appid));
        did = t.getString("did");
        sid = t.getString("sid");
        api("user/import.do", new JSONObject());
        api("IM/register.do", new JSONObject().put("did", did).put("cmd", 1).put("deviceType", 1));
        String[] addr = post("http://im.messaging.example:1208/im/v1/pushnode.do", new JSONObject())
                .getString("addr").split(":");
        socket = new Socket(addr[0], Integer.parseInt(addr[1]));
        // The first frame on the socket is the device login, which carries the session id from the
        // gateway step.
        send("X-Sub: device_login\r\nX-Sid: " + sid + "\r\nX-Appid: " + appid + "\r\nX-Token: " + token, "");
        Thread reader = new Thread(this::read);
        // The thread is a daemon, so a reader blocked on the socket does not keep the JVM alive
        // after the tests.
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    void send(String headers, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        // Frames each message like an HTTP request. The caller's headers must not end in CRLF,
        // because one is appended here. Content-length counts UTF-8 bytes, not characters.
        out.write(("POST / HTTP/1.1\r\n" + headers + "\r\nContent-length: " + b.length + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(b);
    }

    /** Sends a text chat message (recvType 0) to a user. */
    void sendText(String to, String text) throws Exception {
        JSONObject content = new JSONObject().put("from", uid).put("to", to).put("recvType", 0)
                .put("cMsgID", UUID.randomUUID().toString()).put("msgType", 0)
                .put("msg", new JSONObject().put("text", text));
        send("X-Sub: device_upload", new JSONObject().put("version", "1.2.0").put("serviceType", 1)
                .put("cmd", 1).put("appid", appid).put("content", content).toString());
    }

    /** The next push of the given service type and cmd, skipping acks of its own uploads. */
    JSONObject next(int serviceType, int cmd) throws InterruptedException {
        JSONObject m;
        do {
            // Each skipped push starts a fresh 10 second wait, so the total wait can run longer.
            // null is returned once a single wait times out.
            m = pushes.poll(10, TimeUnit.SECONDS);
        } while (m != null && (m.optInt("serviceType") != serviceType || m.optInt("cmd") != cmd));
        return m == null ? null : m.optJSONObject("content");
    }

    private void read() {
        try {
            InputStream in = socket.getInputStream();
            int b;
            // The first byte of each frame is read here to detect end of stream, then handed to
            // readLine as the start of the first header line.
            while ((b = in.read()) != -1) {
                int length = 0;
                for (String line = readLine(in, b); !line.isEmpty(); line = readLine(in, in.read())) {
                    if (line.startsWith("Content-Length: ")) {
                        // 16 is the length of the prefix matched above. A frame without this
                        // header leaves length at 0, and parsing the empty body then throws and
                        // ends the reader.
                        length = Integer.parseInt(line.substring(16));
                    }
                }
                pushes.add(new JSONObject(new String(in.readNBytes(length), StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            // closed
        }
    }

    private static String readLine(InputStream in, int b) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (; b != '\r'; b = in.read()) {
            line.write(b);
        }
        // Skips the byte after the carriage return, which is expected to be the line feed.
        in.read();
        return line.toString(StandardCharsets.UTF_8);
    }
}
