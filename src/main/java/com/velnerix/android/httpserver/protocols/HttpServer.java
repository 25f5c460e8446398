package com.velnerix.android.httpserver.protocols;

import android.content.res.AssetManager;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class HttpServer extends NanoHTTPD {

    public static final String
            MIME_PLAINTEXT = "text/plain",
            MIME_HTML = "text/html",
            MIME_DEFAULT_BINARY = "application/octet-stream",
            MIME_JS = "application/javascript",
            MIME_CSS = "text/css",
            MIME_PNG = "image/png",
            MIME_JPG = "image/jpeg",
            MIME_JSON = "application/json",
            MIME_XML = "text/xml";
    AssetManager asset_mgr;
    String rootDir;

    public HttpServer(int port, String rootDir) {
        super(port);
        this.rootDir = rootDir;
    }


    @Override
    public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
        System.out.println("NanoHTTPD.Response paramString===" + uri);
        // Dropping the leading slash leaves a path relative to rootDir, so a bare "/" becomes
        // "" and falls back to the index page.
        String _resource = uri.substring(1);
        if (_resource.equalsIgnoreCase("")) {
            _resource = "games/index.html";
        }
        // Repeated slashes are collapsed in a single pass before the check below, so the string
        // that is checked is the one later opened.
        if (_resource.contains("//")) {
            _resource = _resource.replace("//", "/");
        }
        // Refuse paths that climb out of the served directory
        if (_resource.contains("../")) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Forbidden");
        }
        System.out.println("NanoHTTPD.Response startServer===" + _resource);
        Response response = null;
        InputStream fin = null;
        try {
            // rootDir is joined by plain concatenation, so it must already end with a
            // separator.
            fin = new FileInputStream(rootDir + _resource);
            // The bytes available right after opening are used as the response length.
            int len = fin.available();
            // The MIME type is chosen by the first extension found anywhere in the resolved
            // resource path. The branch order decides ties, and ".htm" also covers ".html".
            if (_resource.contains(".js")) {
                response = newFixedLengthResponse(Response.Status.OK, MIME_JS, fin, len);
            } else if (_resource.contains(".css")) {
                response = newFixedLengthResponse(Response.Status.OK, MIME_CSS, fin, len);
            } else if (_resource.contains(".png")) {
                response = newFixedLengthResponse(Response.Status.OK, MIME_PNG, fin, len);
            } else if (_resource.contains(".jpg")) {
                response = newFixedLengthResponse(Response.Status.OK, MIME_JPG, fin, len);
            } else if (_resource.contains(".xml")) {
                response = newFixedLengthResponse(Response.Status.OK, MIME_XML, fin, len);
            } else if (_resource.contains(".json")) {
                response = newFixedLengthResponse(Response.Status.OK, MIME_JSON, fin, len);
            } else if (_resource.contains(".htm")) {
                response = newFixedLengthResponse(Response.Status.OK, MIME_HTML, fin, len);
            } else {
                response = newFixedLengthResponse(Response.Status.OK, MIME_DEFAULT_BINARY, fin, len);
            }

        } catch (IOException e) {
            e.printStackTrace();
            response = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }

        return response;
    }

}
