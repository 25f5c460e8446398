/*
 * Builds per-app image, audio and video folder paths under external storage and creates those
 * folders. init must run first: the static path fields are only assigned there, so every getter
 * returns null until then. The relative getters return the part after the storage root, and the
 * absolute getters return that root with the relative part appended.
 */
package com.iflytek.cloud.im.core.constant;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 文件路径常量类
 */
public class FileConstant {
    /**
     * sdcard根目录
     */
    private final static String BASE_DIR= Environment
            .getExternalStorageDirectory().getAbsolutePath();
    /**
     * 图片文件目录
     */
    private static String IMG_DIR;
    /**
     * 音频文件目录
     */

    private static String AUDIO_DIR;

    /**
     * 视频数据
     */
    private static String VIDEO_DIR;

    /**
     * 图片文件绝对路径
     */
    private static String PATH_IMG;
    /**
     * 音频文件绝对路径
     */
    private static String PATH_AUDIO;
    /**
     * 视频文件绝对路径
     */
    private static String PATH_VIDEO;

    private static Context mContext;

    // 初始化目录
    public static void init(Context context) {
        mContext = context;
        // Each relative path embeds the package name. For package com.example.app the image
        // directory is /IFlyIM_com.example.app/ImFileDir, and PATH_IMG is the storage root
        // followed by that string.
        IMG_DIR = "/IFlyIM_" + mContext.getPackageName()+ "/ImFileDir";
        AUDIO_DIR = "/IFlyIM_" + mContext.getPackageName()+ "/ImAudioDir";
        VIDEO_DIR = "/IFlyIM_" + mContext.getPackageName()+ "/ImVideoDir";

        PATH_IMG = BASE_DIR + IMG_DIR;
        PATH_AUDIO = BASE_DIR + AUDIO_DIR;
        PATH_VIDEO = BASE_DIR + VIDEO_DIR;

        createDir(PATH_IMG);
        createDir(PATH_AUDIO);
        createDir(PATH_VIDEO);
    }

    /**
     * 获取图片存放的相对于根的路径
     * 
     * @return
     */
    public static String getImgDir() {
        return IMG_DIR;
    }

    /**
     * 获取音频存放的相对路径
     * 
     * @return
     */
    public static String getAudioDir() {
        return AUDIO_DIR;
    }

    /**
     * 获取视频存放的相对路径
     * 
     * @return
     */
    public static String getVideoDir() {
        return VIDEO_DIR;
    }

    /**
     * 获取存放图片的路径
     * 
     * @return
     */
    public static String getPathImg() {
        return PATH_IMG;
    }

    /**
     * 获取存放音频文件的路径
     * 
     * @return
     */
    public static String getPathAudio() {
        return PATH_AUDIO;
    }

    /**
     * 获取存放视频文件的路径
     * 
     * @return
     */
    public static String getPathVideo() {
        return PATH_VIDEO;
    }

    /**
     * mkdirs also creates the missing IFlyIM_ parent folder, so the first of the three calls in
     * init creates it. Folders that already exist are left untouched, so calling init again is
     * harmless.
     */
    private static void createDir(String dir) {
        File mFile = new File(dir);
        if (!mFile.exists()) {
            mFile.mkdirs();
        }
    }
}
