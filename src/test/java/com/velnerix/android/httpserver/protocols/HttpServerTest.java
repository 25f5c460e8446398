/*
 * Starts one HttpServer for the whole class on port 18080 over a temporary folder, then checks its
 * answers. Paths that climb above the root must get 403, and missing files 404. Served files must
 * get a content type chosen by their extension. Each file holds its own relative name as text.
 */
package com.velnerix.android.httpserver.protocols;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

public class HttpServerTest {

    private static final int PORT = 18080;
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        File root = Files.createTempDirectory("www").toFile();
        new File(root, "games").mkdirs();
        // No index.html sits at the root, only games/index.html, yet / must still be served as
        // text/html.
        for (String name : new String[]{"games/index.html", "a.js", "b.css", "c.png", "d.jpg", "e.xml", "g.bin"}) {
            FileOutputStream out = new FileOutputStream(new File(root, name));
            out.write(name.getBytes("UTF-8"));
            out.close();
        }
        // The root folder is passed with a trailing separator.
        server = new HttpServer(PORT, root.getPath() + File.separator);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static HttpURLConnection get(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
    }

    @Test
    public void climbingOutIsForbidden() throws Exception {
        // The two .. steps lead one folder above the root, which the server must refuse rather
        // than resolve.
        assertEquals(403, get("/games/../../etc/passwd").getResponseCode());
    }

    @Test
    public void typeFollowsExtensionOfResolvedPath() throws Exception {
        String[][] cases = {
                {"/", "text/html"}, {"/games/index.html", "text/html"}, {"/a.js", "application/javascript"},
                {"/b.css", "text/css"}, {"/c.png", "image/png"}, {"/d.jpg", "image/jpeg"},
                {"/e.xml", "text/xml"}, {"/g.bin", "application/octet-stream"}};
        for (String[] c : cases) {
            HttpURLConnection conn = get(c[0]);
            // The path serves as the assertion message, so a failure names its case.
            assertEquals(c[0], 200, conn.getResponseCode());
            assertEquals(c[0], c[1], conn.getContentType());
        }
    }

    @Test
    public void missingFileIsNotFound() throws Exception {
        assertEquals(404, get("/nothing.html").getResponseCode());
    }
}
