/*
 * Stand-in for the outside analytics service com.iflytek.sunflower.FlowerCollector (not available).
 * It sends nothing anywhere: each event or error is written to the Android log.
 */
package com.iflytek.sunflower;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlowerCollector {
    private static final String TAG = "FlowerCollector";

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        Log.d(TAG, "event " + eventId + " " + params);
    }

    public static void onError(Context context, String errorId, String message) {
        Log.d(TAG, "error " + errorId + " " + message);
    }
}
