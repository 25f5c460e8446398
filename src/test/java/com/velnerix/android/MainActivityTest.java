package com.velnerix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static HttpURLConnection get(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
    }

    static String body(HttpURLConnection c) throws Exception {
        // Responses with codes of 400 and up carry their body on the error stream, and
        // getInputStream would throw for them.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns -1 at the end of the stream, collecting all bytes first.
        // Decoding them as UTF-8 in one go keeps multi-byte characters whole when they are split
        // across buffers.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void startServesGamePageInWebView() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            WebView webView = (WebView) shadowOf(controller.get()).getContentView();
            assertEquals("http://127.0.0.1:8080/", shadowOf(webView).getLastLoadedUrl());
            HttpURLConnection c = get("/");
            assertEquals(200, c.getResponseCode());
            assertEquals("text/html", c.getContentType());
            assertTrue(body(c).contains("<h1>Games</h1>"));
        } finally {
            // Destroyed in finally, so the activity is torn down even when an assertion fails.
            controller.destroy();
        }
    }
}
