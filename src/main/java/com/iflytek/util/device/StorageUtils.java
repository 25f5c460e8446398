package com.iflytek.util.device;

import android.os.Environment;

import java.io.File;

/**
 * External storage state, folder and free space.
 */
public final class StorageUtils {

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getExternalStorageDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Bytes this app can still write under dir; 0 when dir is null or missing.
     */
    public static long getAvailableBytes(String dir) {
        return dir == null ? 0 : new File(dir).getUsableSpace();
    }
}
