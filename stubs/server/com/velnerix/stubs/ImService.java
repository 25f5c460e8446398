package com.velnerix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the IM services the client talks to, which can't be had: the device-token gateway
 * (http://im-gateway.example/login.do, a plain sign-in stand-in), the IM REST API
 * (https://chat-server.example:444/v1/..., TLS with the key the build makes in target/), the
 * push-node lookup (/im/v1/pushnode.do on FileService's port 1208) and the long connection (ImConnections).
 * Written from the client's own code (RequestBuilder, IMClientCore, ImMessageHandler, PacketParser).
 * All state is in memory: users, devices, groups, stored messages with one sequence counter.
 * Times are in whole seconds, as the client stamps them.
 */
public class ImService {

    // server ret codes; USER_HAS_IMPORTED and ERROR_TOKEN are the ones the client lets pass on import
    public static final int RET_OK = 0;
    public static final int RET_USER_HAS_IMPORTED = 10101;
    public static final int RET_ERROR_TOKEN = 10102;
    public static final int RET_NO_USER = 10103;
    public static final int RET_NO_DEVICE = 10104;
    public static final int RET_NO_GROUP = 10105;
    public static final int RET_NO_RIGHT = 10106;
    public static final int RET_BAD_REQUEST = 10107;

    static class User {
        String uid, name, token;
    }

    static class Device {
        String did, sid, uid, appid;
        int deviceType;
        boolean loggedIn;
    }

    static class Group {
        String gid, gname, owner;
        int type, maxusers = 500;
        List<String> members = new ArrayList<>();
        List<String> managers = new ArrayList<>();
        List<String> invited = new ArrayList<>();    // waiting for the invitee's answer
        List<String> verifying = new ArrayList<>();  // invited by a member, waiting for a manager
        List<String> applicants = new ArrayList<>(); // asked to join, waiting for a manager
        List<JSONObject> msgs = new ArrayList<>();

        boolean canManage(String uid) {
            return uid.equals(owner) || managers.contains(uid);
        }
    }

    final Map<String, User> users = new HashMap<>();
    final Map<String, Device> devices = new HashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, List<JSONObject>> inbox = new HashMap<>();
    final Map<String, Map<String, Long>> readSeqs = new HashMap<>();
    final AtomicLong seq = new AtomicLong();

    final ImConnections connections = new ImConnections(this);
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "im-service");
        t.setDaemon(true);
        return t;
    });

    private static ImService running;

    /**
     * Starts (once) the gateway (port 80), the REST API (TLS, port 444), the long connection
     * listener and the push-node path on the file service's server (port 1208).
     */
    public static synchronized ImService start() throws Exception {
        if (running != null) {
            return running;
        }
        ImService s = new ImService();
        s.connections.start();
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        gateway.createContext("/login.do", s.handler(s::gatewayLogin));
        HttpsServer api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 444), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        api.createContext("/v1/", s.handler(s::api));
        FileService.server().createContext("/im/v1/pushnode.do", s.handler(s::pushNode));
        for (HttpServer server : new HttpServer[]{gateway, api}) {
            server.setExecutor(s.executor);
            server.start();
        }
        running = s;
        return s;
    }

    /** The service drops every long connection of a user (the client then reconnects). */
    public void dropConnections(String uid) {
        connections.drop(uid);
    }

    /** Heartbeats answered on the user's open connections. */
    public int heartbeats(String uid) {
        return connections.heartbeats(uid);
    }

    /** TLS with the key the build makes (-Dim.keystore); the file stand-in's token service uses it too. */
    static SSLContext sslContext() throws Exception {
        char[] pass = System.getProperty("im.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("im.keystore", "target/im-server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    interface Api {
        JSONObject answer(String path, Map<String, String> headers, JSONObject body) throws JSONException;
    }

    private HttpHandler handler(Api api) {
        return (HttpExchange ex) -> {
            byte[] out;
            int status = 200;
            try (InputStream in = ex.getRequestBody()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                Map<String, String> headers = new HashMap<>();
                for (String name : ex.getRequestHeaders().keySet()) {
                    headers.put(name.toLowerCase(), ex.getRequestHeaders().getFirst(name));
                }
                JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                JSONObject answer;
                synchronized (this) {
                    answer = api.answer(ex.getRequestURI().getPath(), headers, body);
                }
                if (answer == null) {
                    status = 404;
                    answer = ret(RET_BAD_REQUEST);
                }
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                status = 400;
                out = ("{\"ret\":" + RET_BAD_REQUEST + "}").getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        };
    }

    static JSONObject ret(int ret) throws JSONException {
        return new JSONObject().put("ret", ret);
    }

    // ---- gateway and push node ----

    /** The signature is not checked; every device that asks gets a fresh did and sid. */
    JSONObject gatewayLogin(String path, Map<String, String> h, JSONObject b) throws JSONException {
        if (b.optString("appid").isEmpty()) {
            return ret(RET_BAD_REQUEST);
        }
        Device d = new Device();
        d.did = "d" + UUID.randomUUID().toString().replace("-", "");
        d.sid = "s" + UUID.randomUUID().toString().replace("-", "");
        d.appid = b.optString("appid");
        devices.put(d.did, d);
        devices.put(d.sid, d);
        return ret(RET_OK).put("did", d.did).put("sid", d.sid);
    }

    JSONObject pushNode(String path, Map<String, String> h, JSONObject b) throws JSONException {
        return new JSONObject().put("addr", "127.0.0.1:" + connections.port());
    }

    // ---- REST API ----

    JSONObject api(String path, Map<String, String> h, JSONObject b) throws JSONException {
        switch (path) {
            case "/v1/user/import.do":
                return importUser(h, b);
            case "/v1/IM/register.do":
                return register(b);
            case "/v1/IM/syncMsgV3.do":
                return sync(b);
            case "/v1/IM/syncSeqIDs.do":
                return syncSeqIds(b);
            case "/v1/query/userstate.do":
                return userState(h, b);
            case "/v1/IM/sysNotify.do":
                return sysNotify(h, b);
            default:
                if (path.startsWith("/v1/group/")) {
                    return group(path.substring(10), h, b);
                }
                return null;
        }
    }

    JSONObject importUser(Map<String, String> h, JSONObject b) throws JSONException {
        String uid = b.optString("uid");
        String token = h.get("x-token");
        if (uid.isEmpty() || empty(h.get("x-appid")) || empty(token)) {
            return ret(RET_BAD_REQUEST);
        }
        User u = users.get(uid);
        int ret = RET_OK;
        if (u == null) {
            u = new User();
            u.uid = uid;
            users.put(uid, u);
        } else {
            ret = token.equals(u.token) ? RET_USER_HAS_IMPORTED : RET_ERROR_TOKEN;
        }
        u.name = b.optString("name");
        u.token = token;
        return ret(ret);
    }

    /** cmd 1 logs a device in for a user, cmd 2 logs it out. */
    JSONObject register(JSONObject b) throws JSONException {
        String uid = b.optString("uid");
        User u = users.get(uid);
        Device d = devices.get(b.optString("did"));
        if (u == null) {
            return ret(RET_NO_USER);
        }
        if (!b.optString("token").equals(u.token)) {
            return ret(RET_ERROR_TOKEN);
        }
        if (d == null || !d.appid.equals(b.optString("appid"))) {
            return ret(RET_NO_DEVICE);
        }
        if (b.optInt("cmd") == 1) {
            // another device of the same kind signed in as this user is logged out by a system message
            for (Device other : new ArrayList<>(devices.values())) {
                if (other != d && other.loggedIn && uid.equals(other.uid)
                        && other.deviceType == b.optInt("deviceType")) {
                    other.loggedIn = false;
                    JSONObject c = content(uid, uid, 0).put("seqID", seq.incrementAndGet());
                    connections.pushTo(other, envelope(4, 1, d.appid, c));
                }
            }
            d.uid = uid;
            d.deviceType = b.optInt("deviceType");
            d.loggedIn = true;
        } else if (b.optInt("cmd") == 2 && uid.equals(d.uid)) {
            d.loggedIn = false;
        } else {
            return ret(RET_BAD_REQUEST);
        }
        return ret(RET_OK);
    }

    JSONObject sync(JSONObject b) throws JSONException {
        String uid = b.optString("uid");
        User u = users.get(uid);
        if (u == null || !b.optString("token").equals(u.token)) {
            return ret(u == null ? RET_NO_USER : RET_ERROR_TOKEN);
        }
        JSONObject rsp = new JSONObject();
        if (b.has("userSeqID")) {
            long from = b.optLong("userSeqID");
            JSONArray msgs = new JSONArray();
            for (JSONObject m : inbox(uid)) {
                if (m.getJSONObject("content").optLong("seqID") > from) {
                    msgs.put(m);
                }
            }
            rsp.put("userMsgs", new JSONObject().put("msgs", msgs));
        }
        // per group: newest page above the local seq; asked again with [local, lowest seen] it
        // pages back below the lowest seen
        JSONObject groupsMsgs = new JSONObject();
        JSONObject asked = b.optJSONObject("groupsSeqIDs");
        for (Iterator<String> it = asked == null ? null : asked.keys(); it != null && it.hasNext(); ) {
            String gid = it.next();
            Group g = groups.get(gid);
            JSONArray range = asked.getJSONArray(gid);
            long low = range.optLong(0);
            long high = range.length() > 1 && range.optLong(1) > 0 ? range.optLong(1) : Long.MAX_VALUE;
            List<JSONObject> page = new ArrayList<>();
            boolean more = false;
            for (int i = g == null ? -1 : g.msgs.size() - 1; i >= 0; i--) {
                long s = g.msgs.get(i).getJSONObject("content").optLong("seqID");
                if (s > low && s < high) {
                    if (page.size() == PAGE) {
                        more = true;
                        break;
                    }
                    page.add(0, forMember(g.msgs.get(i), uid));
                }
            }
            if (!page.isEmpty()) {
                groupsMsgs.put(gid, new JSONObject().put("msgs", new JSONArray(page)).put("empty", more ? 0 : 1));
            }
        }
        rsp.put("groupsMsgs", groupsMsgs);
        return ret(RET_OK).put("syncResponse", rsp);
    }

    static final int PAGE = 20;

    JSONObject syncSeqIds(JSONObject b) throws JSONException {
        String uid = b.optString("uid");
        User u = users.get(uid);
        if (u == null || !b.optString("token").equals(u.token)) {
            return ret(u == null ? RET_NO_USER : RET_ERROR_TOKEN);
        }
        JSONObject ids = new JSONObject();
        Map<String, Long> read = readSeqs.computeIfAbsent(uid, k -> new HashMap<>());
        for (Group g : groups.values()) {
            if (g.members.contains(uid)) {
                ids.put(g.gid, read.containsKey(g.gid) ? read.get(g.gid) : 0L);
            }
        }
        return ret(RET_OK).put("groupsSeqIDs", ids);
    }

    JSONObject userState(Map<String, String> h, JSONObject b) throws JSONException {
        String uid = b.optString("uid");
        int auth = auth(h, uid);
        if (auth != RET_OK) {
            return ret(auth);
        }
        int pad = 0, phone = 0;
        for (Device d : connections.onlineDevices(uid)) {
            if (d.deviceType == 3) {
                pad = 1;
            } else {
                phone = 1;
            }
        }
        return ret(RET_OK).put("dvcstate", new JSONObject().put("pad", pad).put("phone", phone));
    }

    /** A device tells that it got a message meant for someone else; the addressees must exist. */
    JSONObject sysNotify(Map<String, String> h, JSONObject b) throws JSONException {
        int auth = auth(h, h.get("x-uid"));
        if (auth != RET_OK) {
            return ret(auth);
        }
        JSONArray to = b.optJSONArray("to");
        for (int i = 0; to != null && i < to.length(); i++) {
            if (!users.containsKey(to.optString(i))) {
                return ret(RET_NO_USER);
            }
        }
        return ret(RET_OK);
    }

    private int auth(Map<String, String> h, String uid) {
        User u = uid == null ? null : users.get(uid);
        if (u == null) {
            return RET_NO_USER;
        }
        return u.token.equals(h.get("x-token")) && !empty(h.get("x-appid")) ? RET_OK : RET_ERROR_TOKEN;
    }

    // ---- groups ----

    JSONObject group(String op, Map<String, String> h, JSONObject b) throws JSONException {
        if (op.equals("search.do")) {
            boolean known = false;
            for (User u : users.values()) {
                known |= u.token.equals(h.get("x-token"));
            }
            if (!known) {
                return ret(RET_ERROR_TOKEN);
            }
            String word = b.optString("condition");
            JSONArray list = new JSONArray();
            for (Group g : groups.values()) {
                if (!word.isEmpty() && (g.gid.equals(word) || g.gname.contains(word))) {
                    list.put(flat(g));
                }
            }
            return ret(RET_OK).put("groupList", list);
        }
        String uid = b.optString("uid", b.optString("owner"));
        int auth = auth(h, uid);
        if (auth != RET_OK) {
            return ret(auth);
        }
        if (op.equals("create.do")) {
            Group g = new Group();
            g.gid = "g" + seq.incrementAndGet();
            g.gname = b.optString("gname");
            g.type = b.optInt("type");
            g.owner = uid;
            g.members.add(uid);
            groups.put(g.gid, g);
            return ret(RET_OK).put("gid", g.gid);
        }
        if (op.equals("getlist.do")) {
            JSONArray list = new JSONArray();
            for (Group g : groups.values()) {
                if (g.members.contains(uid)) {
                    list.put(flat(g));
                }
            }
            return ret(RET_OK).put("groupList", list);
        }
        Group g = groups.get(b.optString("gid"));
        if (g == null) {
            return ret(RET_NO_GROUP);
        }
        List<String> members = list(b.optJSONArray("members"));
        switch (op) {
            case "getinfo.do":
                if (!g.members.contains(uid)) {
                    return ret(RET_NO_RIGHT);
                }
                return ret(RET_OK).put("info", flat(g).put("members", new JSONArray(g.members))
                        .put("managers", new JSONArray(g.managers)));
            case "add.do":
                if (!g.members.contains(uid) || members.isEmpty()) {
                    return ret(RET_NO_RIGHT);
                }
                for (String m : members) {
                    if (!users.containsKey(m)) {
                        return ret(RET_NO_USER);
                    }
                }
                for (String m : members) {
                    if (g.members.contains(m)) {
                        continue;
                    }
                    if (g.type == 0) {
                        // a discussion takes the invitee in at once
                        g.members.add(m);
                        notice(g, 1, uid, m, new JSONObject().put("inviter", uid));
                    } else if (g.canManage(uid)) {
                        g.invited.add(m);
                        notice(g, 1, uid, m, new JSONObject().put("inviter", uid));
                    } else {
                        g.verifying.add(uid + "/" + m);
                        for (String mgr : managers(g)) {
                            notice(g, 3, uid, mgr, new JSONObject().put("inviter", uid).put("invitee", m));
                        }
                    }
                }
                return ret(RET_OK);
            case "join.do":
                if (g.members.contains(uid)) {
                    return ret(RET_BAD_REQUEST);
                }
                if (g.type == 0) {
                    return ret(RET_NO_RIGHT);
                }
                g.applicants.add(uid);
                for (String mgr : managers(g)) {
                    notice(g, 2, uid, mgr, new JSONObject().put("applicant", uid));
                }
                return ret(RET_OK);
            case "verify.do":
                return verify(g, uid, b);
            case "exit.do":
                if (!g.members.contains(uid) || uid.equals(g.owner)) {
                    return ret(RET_NO_RIGHT);
                }
                g.members.remove(uid);
                g.managers.remove(uid);
                for (String mgr : managers(g)) {
                    notice(g, 6, uid, mgr, new JSONObject().put("exitMember", uid));
                }
                return ret(RET_OK);
            case "remove.do":
                if (!uid.equals(g.owner)) {
                    return ret(RET_NO_RIGHT);
                }
                groups.remove(g.gid);
                for (String m : g.members) {
                    if (!m.equals(uid)) {
                        notice(g, 12, uid, m, new JSONObject().put("operator", uid));
                    }
                }
                return ret(RET_OK);
            case "kick.do":
                if (!g.canManage(uid) || members.isEmpty()) {
                    return ret(RET_NO_RIGHT);
                }
                for (String m : members) {
                    if (!g.members.contains(m) || m.equals(g.owner) || m.equals(uid)) {
                        return ret(RET_NO_RIGHT);
                    }
                }
                for (String m : members) {
                    List<String> told = new ArrayList<>(g.members);
                    g.members.remove(m);
                    g.managers.remove(m);
                    for (String t : told) {
                        if (!t.equals(uid)) {
                            notice(g, 7, uid, t, new JSONObject().put("kicker", uid).put("kicked", m));
                        }
                    }
                }
                return ret(RET_OK);
            case "appointmgr.do":
            case "revokemgr.do":
                boolean appoint = op.equals("appointmgr.do");
                if (!uid.equals(g.owner) || members.isEmpty()) {
                    return ret(RET_NO_RIGHT);
                }
                for (String m : members) {
                    if (!g.members.contains(m) || m.equals(g.owner) || g.managers.contains(m) == appoint) {
                        return ret(RET_NO_RIGHT);
                    }
                }
                for (String m : members) {
                    if (appoint) {
                        g.managers.add(m);
                    } else {
                        g.managers.remove(m);
                    }
                    notice(g, appoint ? 9 : 10, uid, m, new JSONObject().put("operator", uid));
                }
                return ret(RET_OK);
            case "transfer.do":
                String newOwner = b.optString("newowner");
                if (!uid.equals(g.owner) || !g.members.contains(newOwner) || newOwner.equals(uid)) {
                    return ret(RET_NO_RIGHT);
                }
                g.owner = newOwner;
                g.managers.remove(newOwner);
                notice(g, 11, uid, newOwner, new JSONObject().put("oldOwner", uid));
                for (String m : g.members) {
                    if (!m.equals(uid) && !m.equals(newOwner)) {
                        notice(g, 14, uid, m, new JSONObject().put("oldOwner", uid).put("newOwner", newOwner));
                    }
                }
                return ret(RET_OK);
            default:
                return null;
        }
    }

    /**
     * type 1: the invitee answers an invitation; 2: a manager decides on a member's invitation;
     * 3: a manager decides on a request to join. oper 0 agrees, 1 denies.
     */
    private JSONObject verify(Group g, String uid, JSONObject b) throws JSONException {
        boolean agree = b.optInt("oper") == 0;
        String inviter = b.optString("inviter");
        String invitee = b.optString("invitee");
        String applicant = b.optString("applicant");
        switch (b.optInt("type")) {
            case 1:
                if (!uid.equals(invitee) || !g.invited.remove(invitee)) {
                    return ret(RET_NO_RIGHT);
                }
                if (agree) {
                    g.members.add(invitee);
                }
                notice(g, 4, uid, inviter, new JSONObject().put("invitee", invitee).put("oper", b.optInt("oper")));
                return ret(RET_OK);
            case 2:
                if (!g.canManage(uid) || !g.verifying.remove(inviter + "/" + invitee)) {
                    return ret(RET_NO_RIGHT);
                }
                if (agree && !g.members.contains(invitee)) {
                    g.members.add(invitee);
                }
                notice(g, 8, uid, inviter, new JSONObject().put("verifyType", b.optInt("oper")));
                return ret(RET_OK);
            case 3:
                if (!g.canManage(uid) || !g.applicants.remove(applicant)) {
                    return ret(RET_NO_RIGHT);
                }
                if (agree) {
                    g.members.add(applicant);
                }
                notice(g, 5, uid, applicant, new JSONObject().put("identifier", uid).put("oper", b.optInt("oper")));
                return ret(RET_OK);
            default:
                return ret(RET_BAD_REQUEST);
        }
    }

    private List<String> managers(Group g) {
        List<String> list = new ArrayList<>(g.managers);
        list.add(0, g.owner);
        return list;
    }

    /** Stores a group notice in the user's messages and pushes it to the user's connections. */
    private void notice(Group g, int cmd, String from, String to, JSONObject fields) throws JSONException {
        JSONObject c = content(from, to, 2).put("gid", g.gid).put("seqID", seq.incrementAndGet());
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String k = it.next();
            c.put(k, fields.get(k));
        }
        deliver(to, envelope(2, cmd, null, c), null);
    }

    private static JSONObject flat(Group g) throws JSONException {
        return new JSONObject().put("gid", g.gid).put("gname", g.gname).put("owner", g.owner)
                .put("maxusers", g.maxusers).put("size", g.members.size()).put("type", g.type);
    }

    // ---- messages from the long connection ----

    /** A chat message from a user: stored under a new sequence id, acked, pushed to the recipients. */
    synchronized void chatMessage(ImConnections.Conn from, JSONObject msg) throws JSONException {
        JSONObject c = msg.getJSONObject("content");
        String uid = from.device.uid;
        String to = c.optString("to");
        int status = 0;
        Group g = null;
        if (c.optInt("recvType") == 1) {
            g = groups.get(to);
            status = g == null ? RET_NO_GROUP : g.members.contains(uid) ? 0 : RET_NO_RIGHT;
        } else if (!users.containsKey(to)) {
            status = RET_NO_USER;
        }
        long s = status == 0 ? seq.incrementAndGet() : 0;
        c.put("from", uid).put("seqID", s).put("sendTime", System.currentTimeMillis() / 1000);
        JSONObject ack = content(uid, to, c.optInt("recvType")).put("cMsgID", c.optString("cMsgID"))
                .put("status", status).put("seqID", s).put("sendTime", c.optLong("sendTime"));
        if (status != 0) {
            ack.put("error", "refused");
        }
        from.push(envelope(1, 2, msg.optString("appid"), ack));
        if (status != 0) {
            return;
        }
        if (g != null) {
            g.msgs.add(msg);
            for (String m : g.members) {
                connections.pushToUser(m, forMember(msg, m), from);
            }
        } else {
            deliver(to, msg, from);
            if (!to.equals(uid)) {
                deliver(uid, msg, from);
            }
        }
    }

    /**
     * A read receipt: from is the chat that was read, to the reader. Group reads are kept for
     * syncSeqIDs; a person is told that the reader has read up to seqID (cmd 4); the reader's
     * other devices get the receipt itself (cmd 3).
     */
    synchronized void readReceipt(ImConnections.Conn from, JSONObject msg) throws JSONException {
        JSONObject c = msg.getJSONObject("content");
        String uid = from.device.uid;
        String chat = c.optString("from");
        long read = c.optLong("seqID");
        c.put("to", uid);
        if (c.optInt("recvType") == 1) {
            readSeqs.computeIfAbsent(uid, k -> new HashMap<>()).merge(chat, read, Math::max);
        } else if (users.containsKey(chat)) {
            JSONObject n = content(uid, chat, 0).put("updateID", read).put("seqID", seq.incrementAndGet());
            deliver(chat, envelope(1, 4, msg.optString("appid"), n), null);
        }
        connections.pushToUser(uid, msg, from);
    }

    private void deliver(String uid, JSONObject msg, ImConnections.Conn except) {
        inbox(uid).add(msg);
        connections.pushToUser(uid, msg, except);
    }

    private List<JSONObject> inbox(String uid) {
        return inbox.computeIfAbsent(uid, k -> new ArrayList<>());
    }

    private static JSONObject forMember(JSONObject msg, String uid) throws JSONException {
        JSONObject copy = new JSONObject(msg.toString());
        copy.getJSONObject("content").put("sendee", uid);
        return copy;
    }

    static JSONObject content(String from, String to, int recvType) throws JSONException {
        return new JSONObject().put("from", from).put("to", to).put("recvType", recvType)
                .put("cMsgID", UUID.randomUUID().toString()).put("sendTime", System.currentTimeMillis() / 1000);
    }

    static JSONObject envelope(int serviceType, int cmd, String appid, JSONObject content) throws JSONException {
        return new JSONObject().put("version", "1.2.0").put("serviceType", serviceType).put("cmd", cmd)
                .put("appid", appid == null ? "" : appid).put("deviceType", 1).put("content", content);
    }

    private static List<String> list(JSONArray a) {
        List<String> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(a.optString(i));
        }
        return l;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
