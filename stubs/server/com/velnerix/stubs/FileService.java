package com.velnerix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cloud file service the app names (http://im.cloud.example:1208), which can't be
 * had: one HTTP server on 127.0.0.1:1208 that keeps uploaded files in memory and serves them back.
 * <ul>
 * <li>POST /rest/v1/file?fileName=..: multipart upload (the first file part) or, with chunkArray
 * (comma-separated Fids, in the query or as the body), a merge of stored chunks in that order;
 * answers {"Fid","FileName","Size"}.</li>
 * <li>GET /rest/v1/file/&lt;fid&gt;: the stored bytes, with Content-Disposition: attachment;
 * filename="&lt;uploaded name&gt;", Content-Length and ETag; honours Range (206) and If-Match (412).</li>
 * </ul>
 * With it starts the token service, https://im.cloud.example/v1/rest/getToken.do on 127.0.0.1:443
 * (TLS with the key the build makes for the IM stand-in, see ImService): POST answers {"token": a new token}.
 * Other replacement services add their paths to the same server with {@code server().createContext}.
 * The code's host names reach it through the hosts file stubs/hosts (-Djdk.net.hosts.file).
 */
public final class FileService {

    public static final int PORT = 1208;
    public static final int TOKEN_PORT = 443;

    private static final class Stored {
        final String name;
        final byte[] data;
        final String etag;

        Stored(String name, byte[] data) {
            this.name = name;
            this.data = data;
            this.etag = "\"" + UUID.randomUUID() + "\"";
        }
    }

    private static final Map<String, Stored> files = new ConcurrentHashMap<>();

    /**
     * The running server, started on first use. Kept in the system properties so that every
     * class loader of one JVM (Robolectric makes one per sandbox) finds the same server.
     */
    public static synchronized HttpServer server() throws IOException {
        HttpServer server = (HttpServer) System.getProperties().get(FileService.class.getName());
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "file-service");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/rest/v1/file", FileService::file);
            server.start();
            System.getProperties().put(FileService.class.getName(), server);
            HttpsServer tokens = HttpsServer.create(new InetSocketAddress("127.0.0.1", TOKEN_PORT), 0);
            try {
                tokens.setHttpsConfigurator(new HttpsConfigurator(ImService.sslContext()));
            } catch (Exception e) {
                throw new IOException(e);
            }
            tokens.setExecutor(server.getExecutor());
            tokens.createContext("/v1/rest/getToken.do", FileService::token);
            tokens.start();
            System.getProperties().put(FileService.class.getName() + ".token", tokens);
        }
        return server;
    }

    /** The token service's server (started by server()). */
    public static HttpsServer tokenServer() throws IOException {
        server();
        return (HttpsServer) System.getProperties().get(FileService.class.getName() + ".token");
    }

    /** The handler of /v1/rest/getToken.do. */
    public static void token(HttpExchange ex) throws IOException {
        send(ex, 200, "{\"token\":\"" + UUID.randomUUID() + "\"}");
    }

    /** The handler of /rest/v1/file (upload, merge, download by fid). */
    public static void file(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/rest/v1/file/")) {
            download(ex, files.get(path.substring("/rest/v1/file/".length())));
            return;
        }
        if (!"POST".equals(ex.getRequestMethod()) || !path.equals("/rest/v1/file")) {
            send(ex, 405, "");
            return;
        }
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        byte[] body = read(ex.getRequestBody());
        Stored stored;
        String chunks = query.get("chunkArray");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            stored = multipart(body, "--" + type.substring(type.indexOf("boundary=") + 9));
        } else {
            stored = merge(chunks != null ? chunks : new String(body, StandardCharsets.UTF_8));
        }
        if (stored == null) {
            send(ex, 400, "");
            return;
        }
        String fid = UUID.randomUUID().toString().replace("-", "");
        files.put(fid, stored);
        send(ex, 200, "{\"Fid\":\"" + fid + "\",\"FileName\":\"" + stored.name + "\",\"Size\":"
                + stored.data.length + "}");
    }

    /** The first part: its filename and its content up to the next delimiter ("--" + the header's boundary). */
    private static Stored multipart(byte[] body, String delimiter) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n");
        if (!text.startsWith(delimiter + "\r\n") || start < 0)
            return null;
        int end = text.indexOf("\r\n" + delimiter, start + 4);
        int nameAt = text.indexOf("filename=\"");
        if (end < 0 || nameAt < 0 || nameAt > start)
            return null;
        String name = text.substring(nameAt + 10, text.indexOf('"', nameAt + 10));
        byte[] data = new byte[end - start - 4];
        System.arraycopy(body, start + 4, data, 0, data.length);
        return new Stored(new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), data);
    }

    /** The named chunks joined in order, under the first chunk's name; null if one is unknown. */
    private static Stored merge(String chunkArray) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String name = null;
        for (String fid : chunkArray.replaceAll("[\\[\\]\"\\s]", "").split(",")) {
            Stored chunk = files.get(fid);
            if (chunk == null)
                return null;
            name = name == null ? chunk.name : name;
            out.write(chunk.data, 0, chunk.data.length);
        }
        return new Stored(name, out.toByteArray());
    }

    private static void download(HttpExchange ex, Stored file) throws IOException {
        if (file == null) {
            send(ex, 404, "");
            return;
        }
        String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
        if (ifMatch != null && !ifMatch.equals("*") && !ifMatch.equals(file.etag)) {
            send(ex, 412, "");
            return;
        }
        int total = file.data.length, from = 0, to = total - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", 2);
            from = Integer.parseInt(ends[0].trim());
            if (ends.length > 1 && !ends[1].trim().isEmpty())
                to = Math.min(to, Integer.parseInt(ends[1].trim()));
            if (from >= total || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                send(ex, 416, "");
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.name + "\"");
        ex.getResponseHeaders().set("ETag", file.etag);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(status, total == 0 ? -1 : to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(file.data, from, to - from + 1);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0)
            ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
