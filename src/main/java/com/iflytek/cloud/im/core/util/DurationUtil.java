/*
 * Works out an audio clip's length in whole seconds, rounded up, and returns it as a string.
 */
package com.iflytek.cloud.im.core.util;

import android.media.MediaMetadataRetriever;

public class DurationUtil {

    /**
     * 音频时长（秒）。pcm按16000Hz、16位、单声道由大小计算，其他格式读取文件元数据，失败时为"0"
     */
    public static String getDuration(String fmt, String path, double size) {
        if ("pcm".equalsIgnoreCase(fmt)) {
            // Raw PCM here is 32000 bytes per second, so 48000 bytes gives 1.5, which rounds up to
            // "2".
            return String.valueOf((int) Math.ceil(size / (16000 * 2)));
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration makes parseLong throw, which ends in "0"; 2500 ms rounds up to
            // "3".
            return String.valueOf((int) Math.ceil(Long.parseLong(ms) / 1000.0));
        } catch (Exception e) {
            LogDebug.w("DurationUtil", "getDuration failed: " + e);
            return "0";
        } finally {
            // release runs after a failure too, so the retriever's native resources are always
            // freed.
            try {
                retriever.release();
            } catch (Exception e) {
                LogDebug.w("DurationUtil", "release failed: " + e);
            }
        }
    }
}
