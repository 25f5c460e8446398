package com.iflytek.util.log;

import android.util.Log;

/**
 * Wraps android.util.Log for the shared libraries. debugEnabled gates d/i/w; e is never gated.
 */
public class Logging {
    protected static boolean debugEnabled = true;

    public static void setDebugLogging(boolean enableDebugLogging) {
        debugEnabled = enableDebugLogging;
    }

    public static boolean isDebugLogging() {
        return debugEnabled;
    }

    public static int d(String tag, String message) {
        return debugEnabled ? Log.d(tag, String.valueOf(message)) : 0;
    }

    public static int d(String tag, String message, Throwable t) {
        return debugEnabled ? Log.d(tag, message, t) : 0;
    }

    public static int i(String tag, String message) {
        return debugEnabled ? Log.i(tag, String.valueOf(message)) : 0;
    }

    public static int w(String tag, String message) {
        return debugEnabled ? Log.w(tag, String.valueOf(message)) : 0;
    }

    /**
     * Always logged, whatever the flag says. A null message (e.g. getLocalizedMessage()) is
     * logged as "null".
     */
    public static int e(String tag, String message) {
        return Log.e(tag, String.valueOf(message));
    }

    public static int e(String tag, String message, Throwable t) {
        return Log.e(tag, message, t);
    }
}
