/*
 * Wraps Android Log so every tag gets an IGIM_ prefix, and uses flags to silence groups of calls.
 * v, d, i and w log only while debugEnabled is true, the id, ii and ie variants only while
 * innerEnabled is true, and e always logs. The inter_ variants always log and also pass each entry
 * to saveAllLog, which builds text chunks in logBuffer while structing is true; saveCustomLog
 * later appends those chunks to a file. Both buffer methods are static synchronized, so they share
 * the class lock and a save never sees a half-updated buffer.
 */
package com.iflytek.cloud.im.core.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.util.time.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogDebug {
    /**
     * Starts true, so the v, d, i and w wrappers log until setDebugLogging(false) is called; it
     * also gates saveCustomLog.
     */
    protected static boolean debugEnabled = true;
    /**
     * Starts false, which keeps the id, ii and ie wrappers silent by default.
     */
    protected static boolean innerEnabled = false;
    /**
     * inter_ calls add text to logBuffer only while this is true.
     */
    protected static boolean structing = false;
    /**
     * Each entry is a chunk of formatted lines, and the last entry is the one currently being
     * appended to.
     */
    public static List<String> logBuffer = new ArrayList<String>();

    public static void setDebugLogging(boolean enableDebugLogging) {
        debugEnabled = enableDebugLogging;
    }
    
    /**
     * An instance method that sets the static flag, so calling it on any instance changes
     * buffering for every caller.
     */
    public void setStructing(boolean _structing) {
   	 structing = _structing;
   }
    //log前统一加IGIM_标记
    public static int v(String tag, String message) {
        // Returns Log's result, or 0 when the call is suppressed; the other gated wrappers follow
        // the same rule.
        return debugEnabled ? Log.v("IGIM_" + tag, message) : 0;
    }

    public static int v(String tag, String message, Throwable t) {
        return debugEnabled ? Log.v("IGIM_" + tag, message, t) : 0;
    }

    public static int d(String tag, String message) {
        return debugEnabled ? Log.d("IGIM_" + tag, message) : 0;
    }

    public static int d(String tag, String message, Throwable t) {
        return debugEnabled ? Log.d("IGIM_" + tag, message, t) : 0;
    }
    
    public static int id(String tag, String message) {
        return innerEnabled ? Log.d("IGIM_" + tag, message) : 0;
    }

    public static int id(String tag, String message, Throwable t) {
        return innerEnabled ? Log.d("IGIM_" + tag, message, t) : 0;
    }
    
    public static int i(String tag, String message) {
        return debugEnabled ? Log.i("IGIM_" + tag, message) : 0;
    }

    public static int i(String tag, String message, Throwable t) {
        return debugEnabled ? Log.i("IGIM_" + tag, message, t) : 0;
    }
    
    public static int ii(String tag, String message) {
        return innerEnabled ? Log.i("IGIM_" + tag, message) : 0;
    }

    public static int ii(String tag, String message, Throwable t) {
        return innerEnabled ? Log.i("IGIM_" + tag, message, t) : 0;
    }
    
    public static int w(String tag, String message) {
        return debugEnabled ? Log.w("IGIM_" + tag, message) : 0;
    }

    public static int w(String tag, String message, Throwable t) {
        return debugEnabled ? Log.w("IGIM_" + tag, message, t) : 0;
    }

    public static int w(String tag, Throwable t) {
        return debugEnabled ? Log.w("IGIM_" + tag, t) : 0;
    }
    
    /**
     * Errors bypass both flags and are always sent to Log.
     */
    public static int e(String tag, String message) {
        return Log.e("IGIM_" + tag, message);
    }

    public static int e(String tag, String message, Throwable t) {
        return Log.e("IGIM_" + tag, message, t);
    }
    
    public static int ie(String tag, String message) {
        return innerEnabled ? Log.e("IGIM_" + tag, message) : 0;
    }

    public static int ie(String tag, String message, Throwable t) {
        return innerEnabled ? Log.e("IGIM_" + tag, message, t) : 0;
    }

    public static int inter_d(String tag, String message) {
        int result = Log.d("IGIM_" + tag, message);
        saveAllLog(tag, message, null);
        return result;
    }

    /**
     * Log.d gets only the message here; the throwable reaches the buffer through saveAllLog alone.
     */
    public static int inter_d(String tag, String message, Throwable t) {
        int result = Log.d("IGIM_" + tag, message);
        saveAllLog(tag, message, t);
        return result;
    }
    
    public static int inter_w(String tag, String message) {
        int result = Log.w("IGIM_" + tag, message);
        saveAllLog(tag, message, null);
        return result;
    }

    /**
     * As in inter_d, Log.w receives no throwable; of the inter_ variants, only inter_e passes it
     * to Log.
     */
    public static int inter_w(String tag, String message, Throwable t) {
        int result = Log.w("IGIM_" + tag, message);
        saveAllLog(tag, message, t);
        return result;
    }
    
    public static int inter_e(String tag, String message) {
        int result = Log.e("IGIM_" + tag, message);
        saveAllLog(tag, message, null);
        return result;
    }

    public static int inter_e(String tag, String message, Throwable t) {
        int result = Log.e("IGIM_" + tag, message, t);
        saveAllLog(tag, message, t);
        return result;
    }
    
    public synchronized static void saveCustomLog(String fileName){
   	 if (debugEnabled) {
       	    String content="";
       	    // Each chunk gets its own open, write and close, followed by a newline; the buffer is
       	    // not cleared, so a later call writes the same chunks again.
       	    for(int i=0;i<logBuffer.size();i++)
       	    {
       	   	 content = logBuffer.get(i);
       	   	
       		   String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
       		   if (TextUtils.isEmpty(dir))
       		       continue;
       		   // The same IM/Log folder under external storage that FileUtil writes to.
       		   File f1 = new File( dir + File.separator + "IM/Log");
       		   File f = new File(f1, fileName);
       		   try {
       		       f1.mkdirs();
       		       FileOutputStream fos = new FileOutputStream(f, true);
       		       fos.write(content.getBytes());
       		       fos.write('\n');
       		       fos.close();
       		   } catch (IOException e) {
       		       // A failed write is logged through e, and the loop moves on to the next chunk.
       		       e("", "", e);
       		   }
       	    }
   	 }
    }
    
    public synchronized static void saveAllLog(String tag, String message, Throwable t) {
    	if(structing)
    	{
    	   String nowTime = TimeUtils.getCurrentTime();
    	   // Seeds the buffer with an empty chunk so that the last-element lookup below always has
    	   // an element to read.
    	   if(logBuffer.size()==0)
    	   {
    		   String line = new String();
       		logBuffer.add(line);
    	   }
    	   String line = logBuffer.get(logBuffer.size()-1);
    	   // Fields are separated by tab, bar, tab, e.g. tag "Net" and message "ok" give the time,
    	   // then "\t|\tNet\t|\tok", then a newline.
    	   line+=nowTime + "\t|\t" + tag + "\t|\t" + message + "\n";
    	   if(t != null)
    	      line += t.getMessage();
    	   // Strings are immutable, so the extended chunk replaces the old last element.
    	   logBuffer.remove(logBuffer.size()-1);
    	   logBuffer.add(line);
    	   // Once a chunk passes 10000 characters, an empty chunk is added and later lines go
    	   // there; e.g. a chunk that reaches 10050 stays whole, and the next call starts the new
    	   // chunk.
    	   if (line.length()>10000){
    		   String s1 = new String(); 
        		logBuffer.add(s1);
    	   }
    	}
    	   
    	
    }
}
