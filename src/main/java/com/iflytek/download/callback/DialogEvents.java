/*
 * Two callbacks, one for cancelling and one for hiding a dialog.
 */
package com.iflytek.download.callback;

public interface DialogEvents {
	
	public void onCancel();

	public void onHide();
}
