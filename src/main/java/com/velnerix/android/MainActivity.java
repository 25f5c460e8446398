/*
 * On creation, copies the games asset folder into app storage, starts the local HttpServer on the
 * storage folder and points a WebView at it on the loopback address; onDestroy stops the server.
 */
package com.velnerix.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.velnerix.android.httpserver.protocols.HttpServer;
import com.velnerix.android.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Launcher: copies the bundled games folder out of the assets, serves it with the local
 * HttpServer and shows the served page in a WebView.
 */
public class MainActivity extends Activity {

    private HttpServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failed copy or server start is only printed; the WebView below is still created and
        // loads the address.
        try {
            copyAssets(Constants.FILE_NAME, new File(getFilesDir(), Constants.FILE_NAME));
            // The root is the files folder with a trailing separator, and the copied folder sits
            // under it by name.
            server = new HttpServer(Constants.PORT, getFilesDir().getPath() + File.separator);
            server.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("http://127.0.0.1:" + Constants.PORT + "/");
    }

    @Override
    protected void onDestroy() {
        // server stays null when the copy or the constructor threw, so stop is skipped then.
        if (server != null) {
            server.stop();
        }
        super.onDestroy();
    }

    private void copyAssets(String assetDir, File dir) throws IOException {
        dir.mkdirs();
        // Only the folder's direct entries are copied, and each existing file is overwritten
        // because its stream opens without append.
        for (String name : getAssets().list(assetDir)) {
            InputStream in = getAssets().open(assetDir + "/" + name);
            OutputStream out = new FileOutputStream(new File(dir, name));
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            out.close();
        }
    }
}
