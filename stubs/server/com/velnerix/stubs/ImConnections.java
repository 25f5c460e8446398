package com.velnerix.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The long connection of the IM stand-in (see ImService): a raw TCP listener on 127.0.0.1 speaking
 * the client's framing (PacketWriter, HttpResponseParser). The client sends the byte 'S' as a
 * heartbeat, answered with 'A', and request frames "POST / HTTP/1.1" + headers + body
 * (device_login, device_logout, device_upload, acks). The service pushes request frames with a
 * Content-Length and never sends HTTP responses on this socket.
 */
class ImConnections {

    class Conn {
        final Socket socket;
        final OutputStream out;
        volatile ImService.Device device;
        volatile long lastAck;
        volatile int heartbeats;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void push(JSONObject msg) {
            byte[] body = msg.toString().getBytes(StandardCharsets.UTF_8);
            byte[] head = ("POST /push HTTP/1.1\r\nContent-Length: " + body.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            synchronized (out) {
                try {
                    out.write(head);
                    out.write(body);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            conns.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final ImService service;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    ImConnections(ImService service) {
        this.service = service;
    }

    void start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Conn c = new Conn(server.accept());
                    conns.add(c);
                    Thread reader = new Thread(() -> serve(c), "im-conn");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "im-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void drop(String uid) {
        for (Conn c : conns) {
            if (c.device != null && uid.equals(c.device.uid)) {
                c.close();
            }
        }
    }

    int heartbeats(String uid) {
        int n = 0;
        for (Conn c : conns) {
            if (c.device != null && uid.equals(c.device.uid)) {
                n += c.heartbeats;
            }
        }
        return n;
    }

    List<ImService.Device> onlineDevices(String uid) {
        List<ImService.Device> list = new ArrayList<>();
        for (Conn c : conns) {
            if (c.device != null && c.device.loggedIn && uid.equals(c.device.uid)) {
                list.add(c.device);
            }
        }
        return list;
    }

    void pushToUser(String uid, JSONObject msg, Conn except) {
        for (Conn c : conns) {
            if (c != except && c.device != null && c.device.loggedIn && uid.equals(c.device.uid)) {
                c.push(msg);
            }
        }
    }

    void pushTo(ImService.Device device, JSONObject msg) {
        for (Conn c : conns) {
            if (c.device == device) {
                c.push(msg);
            }
        }
    }

    private void serve(Conn c) {
        try {
            InputStream in = c.socket.getInputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b == 'S') {
                    c.heartbeats++;
                    synchronized (c.out) {
                        c.out.write('A');
                        c.out.flush();
                    }
                    continue;
                }
                // request line, header lines up to an empty line, then the body
                readLine(in, b);
                Map<String, String> headers = new HashMap<>();
                String line;
                while (!(line = readLine(in, in.read())).isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                    }
                }
                String length = headers.get("content-length");
                byte[] body = in.readNBytes(length == null || length.isEmpty() ? 0 : Integer.parseInt(length));
                handle(c, headers, new String(body, StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException | JSONException e) {
            // a broken frame or a closed socket ends the connection
        }
        c.close();
    }

    private static String readLine(InputStream in, int first) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = first;
        while (b != '\r') {
            if (b == -1) {
                throw new IOException("closed");
            }
            line.write(b);
            b = in.read();
        }
        in.read();
        return line.toString(StandardCharsets.UTF_8);
    }

    private void handle(Conn c, Map<String, String> h, String body) throws JSONException {
        if ("true".equals(h.get("x-ack-only"))) {
            c.lastAck = Long.parseLong(h.get("x-ack-id"));
            return;
        }
        String sub = h.get("x-sub");
        if ("device_login".equals(sub)) {
            synchronized (service) {
                ImService.Device d = service.devices.get(h.get("x-sid"));
                ImService.User u = d == null ? null : service.users.get(d.uid);
                if (u == null || !d.loggedIn || !d.appid.equals(h.get("x-appid"))
                        || !u.token.equals(h.get("x-token"))) {
                    c.close();
                    return;
                }
                c.device = d;
            }
        } else if ("device_logout".equals(sub)) {
            c.device = null;
        } else if ("device_upload".equals(sub) && c.device != null && c.device.loggedIn) {
            JSONObject msg = new JSONObject(body);
            if (msg.optInt("serviceType") == 1 && msg.optInt("cmd") == 1) {
                service.chatMessage(c, msg);
            } else if (msg.optInt("serviceType") == 1 && msg.optInt("cmd") == 3) {
                service.readReceipt(c, msg);
            }
        }
    }
}
