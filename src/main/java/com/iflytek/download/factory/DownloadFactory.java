/*
 * Creates the two parts of the download API: a DownloadManager controller built on the application
 * context, and a DownloadHelperImpl that wraps a given controller.
 */
package com.iflytek.download.factory;

import android.content.Context;

import com.iflytek.download.DownloadHelperImpl;
import com.iflytek.download.callback.DownloadApi;
import com.iflytek.download.callback.DownloadController;
import com.iflytek.download.data.DownloadManager;

public final class DownloadFactory {
	public static DownloadApi createHelper(Context context,
			DownloadController control) {
		return new DownloadHelperImpl(context, control);
	}

	public static DownloadController createController(Context context) {
		return new DownloadManager(context.getApplicationContext());
	}
}
