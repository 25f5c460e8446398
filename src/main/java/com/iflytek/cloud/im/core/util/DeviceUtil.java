/*
 * Tells tablets from phones by the screen-size bits of the current configuration.
 */
package com.iflytek.cloud.im.core.util;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceUtil {

    /**
     * 屏幕尺寸为large及以上时视为平板
     */
    public static boolean isPad(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and xlarge both count as a tablet; an undefined size (0) reads as a phone.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
