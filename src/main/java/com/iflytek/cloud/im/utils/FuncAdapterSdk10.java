/*
 * Static Android helpers that request and give back transient audio focus on the music stream, and
 * switch one view to software rendering.
 */
package com.iflytek.cloud.im.utils;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

/**
 * FuncAdapter中需要较高API的实现
 */
public class FuncAdapterSdk10 {

    /**
     * 申请短暂的音频焦点
     */
    public static boolean Lock(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // True only when focus is granted; any other result gives false.
        return am.requestAudioFocus(listener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * 释放音频焦点
     */
    public static boolean UnLock(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // True only when abandoning focus returns the granted result.
        return am.abandonAudioFocus(listener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * 关闭View的硬件加速
     */
    public static void CloseHardWareAccelerate(View view) {
        // Affects this view alone, not the rest of the window.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
