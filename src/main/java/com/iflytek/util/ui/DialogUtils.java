/*
 * Builds AlertDialogs from optional parts: a title, message or button whose text is null or empty
 * is left off, so callers can pass null to omit any of them. The dialogs are only created; the
 * caller must call show() on them.
 */
package com.iflytek.util.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

public final class DialogUtils {

	public static Dialog createDialog(Context context, String title,
			String message, String okButtonText) {

		// With a null listener the positive button has no click handler, and AlertDialog still
		// dismisses on click.
		return buildDialog(context, title, message, okButtonText, null);
	}

	private static Dialog buildDialog(Context context, String title,
			String message, String okButtonText,
			DialogInterface.OnClickListener okButtonClickListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (!TextUtils.isEmpty(title)) {

			builder.setTitle(title);
		}

		if (!TextUtils.isEmpty(message)) {

			builder.setMessage(message);
		}

		if (!TextUtils.isEmpty(okButtonText)) {

			builder.setPositiveButton(okButtonText, okButtonClickListener);
		}

		return builder.create();
	}

	public static Dialog createDialogWithCancel(Context context, String title,
			String message, DialogInterface.OnClickListener okButtonClickListener,
			String okButtonText, DialogInterface.OnCancelListener cancelListener) {

		// A null cancel text means no negative button is added, leaving the positive button plus
		// the cancel listener.
		return createDialogWithButtons(context, title, message,
				okButtonClickListener, okButtonText, null, null,
				cancelListener);
	}

	public static Dialog createDialogWithButtons(Context context, String title,
			String message, DialogInterface.OnClickListener okButtonClickListener,
			String okButtonText, DialogInterface.OnClickListener cancelButtonClickListener,
			String cancelButtonText, DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (!TextUtils.isEmpty(title)) {

			builder.setTitle(title);
		}

		if (!TextUtils.isEmpty(message)) {

			builder.setMessage(message);
		}

		if (!TextUtils.isEmpty(okButtonText)) {

			builder.setPositiveButton(okButtonText, okButtonClickListener);
		}

		if (!TextUtils.isEmpty(cancelButtonText)) {

			builder.setNegativeButton(cancelButtonText, cancelButtonClickListener);
		}

		// This listener runs when the dialog is cancelled, for example by the back key, not when a
		// button dismisses it.
		if (null != cancelListener) {

			builder.setOnCancelListener(cancelListener);
		}

		return builder.create();
	}
}
