/*
 * Runs the FuncAdapterSdk10 calls only on Android versions that can take them: audio-focus lock
 * and unlock need autoLock true and SDK_INT at least audioFocusMinSdk, and turning off hardware
 * acceleration needs hardwareAccelerateMinSdk or above.
 */
package com.iflytek.cloud.im.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.view.View;

/**
 * 通过Build.VERSION.SDK_INT进行判断，避免在低版本系统中引用到不存在的方法。
 */
public class FuncAdapter {
    // 音频优先互斥
 	public static int audioFocusMinSdk = 9;
 	// 关闭硬件加速
 	public static int hardwareAccelerateMinSdk = 14;
 	
 	public static boolean Lock(Context context, Boolean autoLock, AudioManager.OnAudioFocusChangeListener mListener)
 	{
 		// autoLock is a boxed Boolean, so passing null throws NullPointerException when it is
 		// unboxed here.
 		if(autoLock && Build.VERSION.SDK_INT >= audioFocusMinSdk)
 		{
 			FuncAdapterSdk10.Lock(context, mListener);
 		}
 		return false;
 	}

 	public static boolean UnLock(Context context, Boolean autoLock, AudioManager.OnAudioFocusChangeListener mListener)
 	{
 		if(autoLock && Build.VERSION.SDK_INT >= audioFocusMinSdk)
 		{
 			return FuncAdapterSdk10.UnLock(context, mListener);
 		}
 		else{
 			return false;
 		}
 	}
 	
 	public static void CloseHardWareAccelerate(View view)
 	{
 		if(Build.VERSION.SDK_INT >= hardwareAccelerateMinSdk){
 			FuncAdapterSdk10.CloseHardWareAccelerate(view);
 		}
 	}
 
}
