package com.iflytek.download.callback;

import android.app.Dialog;

/**
 * Receives a dialog to show.
 */
public interface DialogListener {
	/**
	 * Called with a dialog the receiver should display.
	 */
	public abstract void onDialogShow(Dialog dialog);
}
