/*
 * Reads the IFLYTEK_APPKEY meta-data value from the app's manifest through the package manager and
 * normalizes it; a missing or empty value is logged and returned as null.
 */
package com.iflytek.cloud.im.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class AppKeyReader {

	public static String getAppKey(Context context) {
		String appKey = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (appInfo != null) {
				if (appInfo.metaData != null) {
					// Trimming and quote removal run only on a non-empty value, so " 'abc' "
					// becomes 'abc' after the trim and then abc.
					appKey = appInfo.metaData.get("IFLYTEK_APPKEY").toString();
					if (!TextUtils.isEmpty(appKey)) {
						appKey = appKey.trim();
						if (appKey.contains("'")) {
							appKey = appKey.replace("'", "");
						}
					}
				}
				if (TextUtils.isEmpty(appKey)) {
					LogDebug.e("Utility",
							"Can not find IFLYTEK_APPKEY meta-data from AndroidManifest.xml.");
					appKey = null;
				}
			} else {
				appKey = null;
			}
		} catch (Exception e) {
			LogDebug.e("Utility",
					"Can not find IFLYTEK_APPKEY meta-data from AndroidManifest.xml.",
					e);
		}
		return appKey;
	}
}
