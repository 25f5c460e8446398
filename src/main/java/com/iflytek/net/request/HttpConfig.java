package com.iflytek.net.request;

import android.os.Environment;

/**
 * The path is read once, when the class is first loaded.
 */
public class HttpConfig {
	/** Default directory of the files to upload, on external storage */
	public static String defaultPath = Environment
			.getExternalStorageDirectory().getPath() + "/MyUpload";
}
