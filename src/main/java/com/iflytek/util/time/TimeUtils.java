package com.iflytek.util.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class TimeUtils {
	/**
	 * @return current time formatted as "yyyy-MM-dd HH:mm:ss"
	 * @see SimpleDateFormat
	 */
	public static String getCurrentTime() {
		// A new SimpleDateFormat is built on every call because instances are not thread-safe, so
		// none is shared.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", getLocale());
		return format.format(calendar.getTime());
	}

	/**
	 * @return the given time in milliseconds formatted as "yyyy-MM-dd HH:mm:ss"
	 */
	public static String formatTime(long timeMillis) {
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", getLocale());
		return format.format(timeMillis);
	}

	/**
	 * @return default locale, or Locale.CHINA if none is set
	 */
	public static Locale getLocale() {
		Locale defLocale = Locale.getDefault();
		return defLocale == null ? Locale.CHINA : defLocale;
	}
}
