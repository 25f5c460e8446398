package com.iflytek.download.data;

import android.os.Environment;

/**
 * The path is read once, when the class is first loaded.
 */
public class DownloadConfig {
	/** Default download directory on external storage */
	public static final String defaultPath = Environment
			.getExternalStorageDirectory().getPath() + "/MyDownload/";
}
