/*
 * Builds upload request data: a multipart/form-data body with one file part, and a request URL
 * from a parameter map. buildUrl drops empty values, moves fid into the path and URL-encodes the
 * rest as query parameters, using the package-visible helpers filterEmptyValues and urlEncode.
 */
package com.iflytek.cloud.storage.util;

import android.text.TextUtils;

import com.iflytek.http.core.MultipartBoundary;
import com.iflytek.cloud.storage.file.FormFile;
import com.iflytek.cloud.storage.key.StorageConst;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class HttpUtil {

    /**
     * 建立multipart/form-data请求体
     */
    public static byte[] buildMultiPartBody(FormFile file) {
        ByteArrayOutputStream outStream = null;

        try {
            outStream = new ByteArrayOutputStream();

            StringBuilder sb = new StringBuilder();
            // Each delimiter line is five dashes plus the shared MultipartBoundary token; the
            // closing line also ends with "--".
            String BOUNDARY = "-----" + MultipartBoundary.BOUNDARY;

            sb.append(BOUNDARY);
            sb.append("\r\n");
            String formdisposition = "Content-Disposition: form-data;"
                    + "name=\"" + file.getName() + "\"; " + "filename=\""
                    + file.getFileName() + "\"\r\n";
            sb.append(formdisposition);
            sb.append("Content-Type: application/octet-stream\r\n\r\n");

            byte[] data = sb.toString().getBytes("utf-8");
            outStream.write(data);
            // Bytes come from FormFile.getValue, so an spx part may send in-memory Speex data. A
            // null value makes write throw, and the catch below turns that into a null result.
            byte[] fileData = file.getValue();
            outStream.write(fileData);

            outStream.write("\r\n".getBytes("utf-8"));
            String str = "-----" + MultipartBoundary.BOUNDARY + "--\r\n";
            outStream.write(str.getBytes("utf-8"));

            return outStream.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * 构建请求url
     *
     * @param map 参数map
     * @return 请求url
     */
    public static String buildUrl(Map<String, String> map, String urlPrefix) {
        String url = null;
        // An empty map gives null, while a map whose values are all empty gives just the prefix.
        if (map.size() != 0) {
            // Works on the filtered copy, so removing fid below leaves the caller's map unchanged.
            map = filterEmptyValues(map);
            if (map != null) {
                StringBuilder builder = new StringBuilder();
                builder.append(urlPrefix);
                // 判断是否有fid参数
                if (map.containsKey(StorageConst.KEY_FID)) {
                    // The fid value goes into the path without URL encoding.
                    builder.append("/" + map.get(StorageConst.KEY_FID));
                    map.remove(StorageConst.KEY_FID);
                }
                // The length after the path lets the first query pair get "?" and later ones "&".
                // For example, {fid:"a1", ttl:"60", uid:""} with prefix P gives "P/a1?ttl=60".
                // Pair order follows HashMap iteration, not insertion.
                int len = builder.length();
                for (Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    builder.append(builder.length() == len ? "?" : "&")
                            .append(key).append("=")
                            .append(urlEncode(value));
                }
                url = builder.toString();
            }
        }
        return url;
    }

    static Map<String, String> filterEmptyValues(
            Map<String, String> requestParams) {
        Map<String, String> ret = new HashMap<String, String>();
        for (Entry<String, String> entry : requestParams.entrySet()) {
            String value = entry.getValue();
            String key = entry.getKey();
            if (!TextUtils.isEmpty(value)) {
                ret.put(key, value);
            }
        }
        return ret;
    }

    static String urlEncode(String value) {
        String encoded = null;
        try {
            encoded = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If UTF-8 is unsupported, the raw value is used unencoded.
        return encoded == null ? value : encoded;
    }
}
