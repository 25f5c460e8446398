/*
 * Maps a file name's extension to a MIME type string through a lookup table. getMime takes the
 * text after the last dot and returns the matching type, or null when no entry matches.
 */
package com.iflytek.cloud.storage.file;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class FileSuffixToMime {

    /**
     * The table is static, so all instances read and write one shared map; each construction
     * re-puts the built-in pairs, and addMime changes what every instance returns.
     */
    private static Map<String, String> mimeTypes = new HashMap<String, String>();

    public FileSuffixToMime() {
        mimeTypes.put("bmp", "application/x-bmp");
        mimeTypes.put("doc", "application/msword");
        mimeTypes.put("html", "text/html");
        mimeTypes.put("img", "application/x-img");
        mimeTypes.put("jpeg", "image/jpeg");
        mimeTypes.put("jpg", "application/x-jpg");
        mimeTypes.put("png", "application/x-png");
        mimeTypes.put("ppt", "application/x-ppt");
        mimeTypes.put("swf", "application/x-shockwave-flash");
        mimeTypes.put("wav", "audio/wav");
        mimeTypes.put("xml", "text/xml");
        mimeTypes.put("apk", "application/vnd.android.package-archive");
        mimeTypes.put("txt", "text/plain");
        mimeTypes.put("mp3", "audio/mpeg");
    }

    private String getSuffix(String fullpath) {
        // With no dot, lastIndexOf gives -1 and substring(0) returns the whole name; "a.tar.gz"
        // yields "gz".
        int index = fullpath.lastIndexOf(".");
        return fullpath.substring(index + 1);
    }

    /**
     * 对外部开放，从文件名返回文件类型
     *
     * @param filename 文件名
     * @return String ContentTypes;
     */
    public String getMime(String filename) {
        String mime = null;
        String suffix = getSuffix(filename);
        for (Entry<String, String> entry : mimeTypes.entrySet()) {
            // Matching is exact and case-sensitive, so "photo.PNG" finds no entry and the result
            // is null.
            if (entry.getKey().equals(suffix)) {
                mime = entry.getValue();
                break;
            }
        }
        return mime;
    }

    public void addMime(String suffix, String mime) {
        mimeTypes.put(suffix, mime);
    }
}
