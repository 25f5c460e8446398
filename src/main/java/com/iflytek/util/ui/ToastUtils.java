/*
 * Shows a toast only when a context and non-empty text are given; the boolean picks long (true) or
 * short display.
 */
package com.iflytek.util.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public final class ToastUtils {

	public static void showToast(Context context, CharSequence text,
			boolean duration) {

		if (null != context && !TextUtils.isEmpty(text)) {

			Toast.makeText(context, text,
					duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
					.show();
		}
	}
}
