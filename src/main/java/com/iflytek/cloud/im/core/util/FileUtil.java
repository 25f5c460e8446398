/*
 * Collects file facts and writes plain-text logs to an IM/Log folder on external storage. The name
 * helpers split a file name on its first or last dot, and the size and MD5 helpers read the file
 * from disk. collectDeviceInfo fills a shared static map that saveCrashLog puts ahead of the stack
 * trace, so device details appear only in crash logs written after it has run. Crash reports go to
 * a file named for the current hour, while d, e and i append tagged lines to fixed Debug, Error
 * and Info files. Every write is skipped when external storage is not mounted.
 */
package com.iflytek.cloud.im.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class FileUtil {
  
  /**
   * Resolved once when the class loads; every log file written by this class is appended under
   * this directory.
   */
  private static String logDir = Environment.getExternalStorageDirectory().getPath() + "/IM/Log";
  
  /**
   * Keys are versionName, versionCode and each Build field name; a later put for the same key
   * overwrites the earlier value.
   */
  private static Map<String,String> deviceInfo = new HashMap<String,String>();      //设备信息集合
  
  /**
   * With hour resolution, every crash within the same hour gets the same crash file name, so those
   * reports end up appended together.
   */
  private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH");
  
  private static int indexOfDot(String fileName){
    return fileName.indexOf(".");
  }
  
  private static int lastIndexOfDot(String fileName){
    return fileName.lastIndexOf(".");
  }
  
  /**
   * Cuts at the first dot, so "a.b.txt" gives "a"; a name with no dot makes indexOfDot return -1,
   * and substring then throws StringIndexOutOfBoundsException.
   */
  public static String parseFileName(String fileName){
      return fileName.substring(0, indexOfDot(fileName));
  }
  
  /**
   * Cuts after the last dot, so "a.b.txt" gives "txt"; with no dot the index is -1, plus one gives
   * 0, and the whole name comes back.
   */
  public static String parseFileFormat(String fileName){
      return fileName.substring(lastIndexOfDot(fileName)+1, fileName.length());
  }

  /**
   * @Title: getBitmapSize
   * @Description: 获取Bitmap大小
   * @param fileName,文件路径
   * @return int,byte
   */
  public static int getBitmapSize(String fileName){
      // decodeFile returns null when the file cannot be decoded, and the next line then throws
      // NullPointerException.
      Bitmap bmp=BitmapFactory.decodeFile(fileName, null);
      int row=bmp.getRowBytes();
      int height=bmp.getHeight();
      // Bytes per row times rows, e.g. 400 row bytes by 300 rows gives 120000, the size of the
      // decoded pixels rather than the size on disk.
      int size=row*height;
      return size;
  }
  
  /**
   * 获取文件大小
   * @param filePath 文件路径
   * @return 文件大小（byte）
   */
  public static int getFileSize(String filePath) {
      File file = new File(filePath);
      FileInputStream fis = null;
      // Stays 0 when the file is missing or when opening or reading it fails.
      int size = 0;
      try {
          if (file.exists()) {
              fis = new FileInputStream(file);
              // The byte count the newly opened stream reports as readable is taken as the file
              // size.
              size = fis.available();
          }
      } catch (FileNotFoundException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      } finally {
          if (fis != null) {
              try {
                  fis.close();
              } catch (IOException e) {
                  e.printStackTrace();
              }
          }
      }
      return size;
  }
  
  /**
   * 获取文件MD5码
   * @param file 文件路径
   * @return 文件MD5码
   * @throws FileNotFoundException
   */
  public static String getFileMd5(String file) throws FileNotFoundException {

    File localFile = new File(file);
    String md5 = null;
    // Directories and missing paths skip hashing, so null is returned; null is also returned when
    // any exception is caught below.
    if (localFile.isFile()) {
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(localFile);
            // Feeds the digest in chunks of up to 1024 bytes, using len so that a short final read
            // adds only the bytes actually read.
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            // Signum 1 keeps the digest positive; leading zeros are kept, so the hex string always
            // has 32 characters.
            BigInteger bigInt = new BigInteger(1, digest.digest());
            md5 = String.format("%032x", bigInt);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    return md5;
  }
  
  /**
   * 打印Throwable日志，生成错误日志文件
   * @param ex Throwable异常
   */
  public static void printExpectionLog(Throwable ex){
      // 保存错误报告文件
      saveCrashLog(ex);
  }
  
  /**
   * 收集设备参数信息
   * @param info 上下文环境
   */
  public static void collectDeviceInfo(Context info){      
      PackageManager pm = info.getPackageManager();
      PackageInfo pi = null;
      try {
          pi = pm.getPackageInfo(info.getPackageName(), PackageManager.GET_ACTIVITIES);
      } catch (NameNotFoundException e) {
          e.printStackTrace();
      }
      if(pi != null){
          // A missing versionName is stored as the text "null", so no null values are put into the
          // map.
          String versionName = pi.versionName == null ? "null" : pi.versionName;
          String versionCode = pi.versionCode + "";
          deviceInfo.put("versionName", versionName);
          deviceInfo.put("versionCode", versionCode);
          
      }
      Field[] fields = Build.class.getDeclaredFields();
      for(Field field : fields){
          try {
              field.setAccessible(true);
              // A field whose value is null makes toString throw; the exception is caught for that
              // field alone, so it is skipped and the loop carries on.
              deviceInfo.put(field.getName(), field.get(null).toString());
          } catch (Exception e) {
              e.printStackTrace();
          }
      }               
  }
  
  /**
   * 保存错误日志文件
   * @param ex Throwable异常
   * @return 创建的文件名
   */
  private static String saveCrashLog(Throwable ex){
      // Report layout: one key=value line per device info entry, followed by the stack traces.
      StringBuffer sb = new StringBuffer();
      Iterator<Entry<String,String>> iter = deviceInfo.entrySet().iterator();
      while(iter.hasNext()){
          Entry<String,String> entry = iter.next();
          sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
      }
      Writer writer = new StringWriter();
      PrintWriter printWriter = new PrintWriter(writer);
      ex.printStackTrace(printWriter);
      Throwable cause = ex.getCause();
      // Walks the cause chain, printing each cause's trace after the top-level one.
      while(cause != null){
          cause.printStackTrace(printWriter);
          cause = cause.getCause();
      }
      printWriter.close();
      sb.append(writer.toString());
      
      String fileName = null;
      
      try {
          long timestamp = System.currentTimeMillis();
          String time = dateFormat.format(new Date());
          fileName = "crash-" + time + ".log";
          // When storage is not mounted nothing is written, yet the file name is still returned;
          // null comes back only when an exception is caught.
          if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
              File dir = new File(logDir);
              if(!dir.exists()){
                  dir.mkdirs();
              }
              // Opened in append mode, so a second crash in the same hour is added after the first
              // report.
              FileOutputStream stream = new FileOutputStream(logDir + "/" + fileName,true);
              stream.write(sb.toString().getBytes());
              stream.close();
          }
      } catch (Exception e) {
          e.printStackTrace();
          fileName = null;
      }       
      return fileName;
  }
  
  /**
   * d, e and i differ only in the target file: Debug.log, Error.log or Info.log under logDir.
   */
  public static void d(String tag,String msg){
      String fileName = "Debug.log";
      writeLogFile(tag,msg,fileName);
  }
  
  public static void e(String tag,String msg){
      String fileName = "Error.log";
      writeLogFile(tag,msg,fileName);
  }
  
  public static void i(String tag,String msg){
      String fileName = "Info.log";
      writeLogFile(tag,msg,fileName);
  }
  
  private static void writeLogFile(String tag,String msg,String fileName){
      try {
          if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
              File file = new File(logDir);
              if (!file.exists()) {
                  file.mkdirs();
              }

              // Each entry is the tag, a colon, a tab, the message and a newline, e.g. tag "Net"
              // and message "ok" give "Net:\tok".
              String logLine = tag + ":\t" + msg + "\n";
              // Append mode keeps earlier lines, so the file grows with each call.
              FileOutputStream stream = new FileOutputStream(logDir + "/" + fileName, true);
              stream.write(logLine.getBytes());
              stream.close();
          }
      } catch (IOException e) {
          e.printStackTrace();
      }
  }

}
