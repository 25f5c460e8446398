/*
 * Builds a storage request URL from a parameter map against a fixed base address. Empty values are
 * dropped, fid becomes a path segment, and the other entries are URL-encoded into the query
 * string. The steps mirror HttpUtil.buildUrl, with the prefix fixed instead of passed in.
 */
package com.iflytek.cloud.storage.util;

import android.text.TextUtils;

import com.iflytek.cloud.storage.key.StorageConst;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class UrlGenerator {

    /**
     * Private, so this static-only helper cannot be instantiated.
     */
    private UrlGenerator() {
    }

    /**
     * 构建请求url
     *
     * @param paramsMap 参数map
     * @return 请求url
     */
    public static String getUrl(Map<String, String> paramsMap) {
        String url = null;

        // An empty map returns null; a null map throws NullPointerException here.
        if (paramsMap.size() != 0) {
            // This is a fresh HashMap, so removing fid later never alters the caller's map; it is
            // never null, so the check below always passes.
            Map<String, String> map = filterEmptyValues(paramsMap);
            if (map != null) {
                StringBuilder builder = new StringBuilder();
                builder.append("http://storage.example/rest/v1/file");

                // 判断是否有fid参数
                if (map.containsKey(StorageConst.KEY_FID)) {
                    builder.append("/" + map.get(StorageConst.KEY_FID));
                    map.remove(StorageConst.KEY_FID);
                }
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

    private static Map<String, String> filterEmptyValues(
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

    private static String urlEncode(String value) {
        String encoded = null;
        try {
            // Encodes spaces as '+' and non-ASCII characters as UTF-8 percent escapes; on failure
            // the raw value is returned.
            encoded = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encoded == null ? value : encoded;
    }
}
