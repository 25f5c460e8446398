/*
 * Builds a file name from a prefix, a millisecond timestamp and an extension.
 */
package com.iflytek.cloud.im.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileNameUtil {

    /**
     * 生成不含目录的文件名，例如 prefix_20240101120000123.pcm
     */
    public static String buildFileName(String prefix, String ext) {
        // Locale.US keeps the digits ASCII; two calls in the same millisecond with the same prefix
        // and ext give the same name.
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        return prefix + "_" + time + "." + ext;
    }
}
