/*
 * Presents one download's UI through two dialogs held in fields: a progress dialog for downloading
 * or installing, and a general dialog for error tips. showDownload builds an indeterminate
 * horizontal progress dialog. setProgress creates that dialog on first use and switches it to
 * determinate once a positive total arrives, and showInstall replaces it with an uncancelable
 * spinner. The hide and cancel buttons and a back-press cancel report to the DialogEvents
 * callback. Dialogs reach the screen through showDialog, which hands them to a DialogListener when
 * one was supplied instead of showing them directly.
 */
package com.iflytek.download;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;

import com.iflytek.base.R;
import com.iflytek.download.callback.DialogEvents;
import com.iflytek.download.callback.DialogListener;
import com.iflytek.download.callback.DownloadDialog;
import com.iflytek.util.ui.DialogUtils;

/**
 * Set download dialogs, include progress, error tips, install
 * progress
 */
public class DownloadDisplayDialog implements DownloadDialog {

	/**
	 * Error-tip dialog, or null; each showErrorTipInfo call dismisses it and replaces it.
	 */
	private Dialog dialog;

	private Context context;
	private DialogEvents callback;
	private ProgressDialog progressDialog;

	/**
	 * Optional; when set, showDialog delegates display to it rather than calling show() itself.
	 */
	private DialogListener dialogShower;

	/**
	 * Shared by the progress dialog's two buttons: positive (hide) reports onHide and negative
	 * (cancel download) reports onCancel; with a null callback both do nothing.
	 */
	private OnClickListener buttonListener = new OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (DownloadDisplayDialog.this.callback != null) {
					DownloadDisplayDialog.this.callback.onHide();
				}
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				if (DownloadDisplayDialog.this.callback != null) {
					DownloadDisplayDialog.this.callback.onCancel();
				}
			}
		}
	};

	public DownloadDisplayDialog(Context context, DialogEvents callback) {
		this.context = context;
		this.callback = callback;
	}

	public DownloadDisplayDialog(Context context, DialogListener vListener, DialogEvents callback) {
		this.context = context;
		this.dialogShower = vListener;
		this.callback = callback;
	}

	@Override
	public void showErrorTipInfo(DownloadObserverInfo vInfo) {
		if (vInfo == null) {
			// Do nothing if download observer info is null
			return;
		}

		int errorCode = vInfo.getErrorCode();
		boolean showSureButton = vInfo.isRange();
		String title = vInfo.getTitle();
		String text;

		// Both existing dialogs are closed first so the error tip is the only one on screen.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		// Only a range task with a URL gets the variant built with an acknowledge button; every
		// other case gets a single cancel-labelled button.
		if (showSureButton) {
			if (vInfo.getUrl() != null) {
				dialog = DialogUtils.createDialogWithCancel(this.context, title,
						DownloadUtils.getDownloadErrorDescription(context, errorCode), null,
						this.context.getString(R.string.button_text_iknown), null);
			} else {
				text = this.context.getText(R.string.button_text_cancel).toString();
				dialog = DialogUtils.createDialog(this.context, title,
						DownloadUtils.getDownloadErrorDescription(context, errorCode), text);
			}
		} else {
			text = this.context.getText(R.string.button_text_cancel).toString();
			dialog = DialogUtils.createDialog(this.context, title,
					DownloadUtils.getDownloadErrorDescription(context, errorCode), text);
		}

		// show
		showDialog(dialog);
	}

	/**
	 * Show downloading dialog
	 */
	@Override
	public void showDownload(int vType, String vTitle, boolean vVisible) {
		showProgress(vTitle, vVisible);
	}

	@Override
	public void setProgress(int vType, String vTitle, boolean vVisible, long vCurrentBytes, long vTotalBytes) {
		// Progress can arrive before showDownload was called, so the dialog is created on demand
		// before updating.
		if(progressDialog == null){
			showDownload(vType, vTitle, vVisible);
		}
		updateProgress(vTotalBytes, vCurrentBytes);
	}

	/**
	 * Dismiss dialogs
	 */
	@Override
	public void dismiss() {
		// A field is set to null only if its dialog was still showing when dismissed.
		if (this.dialog != null) {
			if(this.dialog.isShowing()){
				this.dialog.dismiss();
				this.dialog = null;
			}
		}
		if (this.progressDialog != null) {
			if(this.progressDialog.isShowing()){
				this.progressDialog.dismiss();
				this.progressDialog = null;
			}
		}
	}

	/**
	 * Show download progress dialog
	 */
	private void showProgress(String title, boolean showHide) {
		if (this.progressDialog != null) {
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
		}
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setIcon(0);
		this.progressDialog.setTitle(title);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		if (showHide) {
			this.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					this.context.getText(R.string.button_text_hide_download),
					buttonListener);
		}
		this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				this.context.getText(R.string.button_text_cancel_download),
				buttonListener);
		// A back-press cancellation counts as hiding, not as cancelling the download.
		this.progressDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (DownloadDisplayDialog.this.callback != null) {
					DownloadDisplayDialog.this.callback.onHide();
				}
			}
		});
		// Stays indeterminate until updateProgress sees a positive total.
		this.progressDialog.setIndeterminate(true);
		showDialog(this.progressDialog);
	}

	private void updateProgress(long totalProgress, long curProgress) {
		int max = (int) totalProgress;
		int progress = (int) curProgress;

		// The max is set once, on the switch out of indeterminate mode; a zero or negative total
		// leaves the bar untouched. For example, total 2000 and current 500 set max 2000 and
		// progress 500, and later calls only move the progress.
		if (this.progressDialog != null && totalProgress > 0) {
			if (this.progressDialog.isIndeterminate()) {
				this.progressDialog.setIndeterminate(false);
				this.progressDialog.setMax(max);
			}
			this.progressDialog.setProgress(progress);
		}
	}
	
	@Override
	public void showInstall(final String vTitle) {
		if(this.progressDialog != null){
			if(this.progressDialog.isShowing()){
				this.progressDialog.dismiss();
			}
		}
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setIcon(0);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setTitle(vTitle);
		this.progressDialog.setMessage(this.context
				.getString(R.string.install_start));
		// Back press cannot close the install dialog; it goes away through dismiss().
		this.progressDialog.setCancelable(false);
		showDialog(this.progressDialog);
	}

	@Override
	public void showDialog(Dialog vDialog) {
		// A null dialog is ignored.
		if (vDialog != null) {
			if (dialogShower != null) {
				dialogShower.onDialogShow(vDialog);
			}else{
				vDialog.show();
			}
		}
	}
}
