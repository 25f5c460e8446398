package com.iflytek.download;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.base.R;
import com.iflytek.download.callback.DownloadApi;
import com.iflytek.download.callback.DownloadController;
import com.iflytek.download.callback.DownloadDialog;
import com.iflytek.download.callback.DownloadObserver;
import com.iflytek.download.data.DownloadFlags;
import com.iflytek.download.data.TaskStatus;
import com.iflytek.util.log.Logging;
import com.iflytek.util.ui.DialogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Download helper, this class is a download helper subclass.
 * This class is an easy to use downloader helper, provides a download action which binds 
 * dialogs and download events. After binding dialog, download helper will show dialog if 
 * necessary and handle download events. Developers can use this class directly unless 
 * necessary case. 
 * 
 * @see DownloadController
 */
public class DownloadHelperImpl implements DownloadApi {

	/**
	 * UI dialog that displays downloading & installing progress, error tips, and so on.
	 * @see {@link DownloadDialog}
	 */
	private DownloadDialog display;

	/**
	 * Context is used to initialize resources
	 */
	private Context context;

	/**
	 * Real download manager for direct download operations.
	 */
	private DownloadController downloadManager;
	
	/**
	 * Current download request.
	 */
	private Request request;

	/**
	 * Download flags of current task, {@link DownloadFlags}
	 */
	private int downloadFlags;
	
	/**
	 *  The flag to suppress the download dialog
	 */
	private boolean hidden;
	
	/**
	 * The dialog needs download authorization confirmation or not
	 */
	private boolean needConfirm;
	
	/**
	 * Handle callback within UI thread except getting download information.
	 */
	private DisplayHandler displayHandler;

	/**
	 * Without a type bit (0x40 or 0x20), the default type bit 0x40 is set before delegating.
	 */
	@Override
	public void download(int vType, String vTitle, String vDescription,
			String vUrl, String vFilePath, int vFlag) {
		download(vType, vTitle, vDescription, vUrl, vFilePath, null,
				(vFlag & 0x60) == 0 ? vFlag | 0x40 : vFlag);
	}

	public void download(int vType, String vTitle, String vDescription,
			String vUrl, String vFilePath, Bundle vExtras, int vFlag) {
		int flags = vFlag;
		if ((flags & 0x60) == 0) {
			// no type bits set: fall back to the default type
			flags |= 0x40;
		}
		// Divide download control flags (high bits) and type flags (low 16 bits)
		int queueFlag = flags & ~0xffff;
		int typeFlag = flags & 0xffff;
		doDownload(vType, vTitle, vDescription, vUrl, vFilePath, null, vExtras, queueFlag, typeFlag);
	}

	private void doDownload(int vType, String vTitle, String vDescription,
			String vUrl, String vFilePath,
			String vExtraString, Bundle vExtras, int vQueueFlag, int vTypeFlag) {
		if(downloadManager == null){
			if (Logging.isDebugLogging()) {
				Logging.d("DownloadHelper", "download start but mDownloadManager == null");
			}
			return;
		}
		this.downloadFlags = vQueueFlag;
		// Bit 0x10000 asks for a confirm dialog before the download really starts.
		this.needConfirm = ((vQueueFlag & 0x10000) == 0x10000);
		initRequest(vTitle, vUrl, vDescription, vFilePath, vType, vExtraString, vExtras, vTypeFlag);
		startDownload();
	}

	/**
	 * Runs again from onConfirm with needConfirm cleared, so the observer may be registered a
	 * second time for the same url. The request must be non-null here: the null check only logs,
	 * and the next request access throws.
	 */
	private void startDownload() {
		if(request == null){
			if (Logging.isDebugLogging()) {
				Logging.d("DownloadHelper", "startDownload but request == null");
			}
		}
		if(this.display != null){
			// The observer is registered only when a display exists, because its messages drive
			// only the display.
			registerObserver(this.request.url, this.observer);
		}
		if (this.needConfirm) {
			showConfirmDialog(this.request.type, this.request.title, this.request.description);
		} else {
			// Small-type tasks run without a progress dialog; the hide button is offered only for
			// large-type tasks.
			if (this.display != null && !isDialogSuppressed()) {
				this.display.showDownload(this.request.type, this.request.title, isNotifyEnabled());
			}
			if (downloadManager != null) {
				this.downloadManager.startDownload(this.request.type, this.request.title, this.request.description, this.request.url,
					this.request.filePath, this.request.extras, this.request.flags);
			}
		}
	}
	
	private void showConfirmDialog(final int vType, final String vTitle, String vDescription) {
		if (this.display != null) {
			String confirm = this.context.getString(R.string.button_text_confirm_download);
			String cancel = this.context.getString(R.string.button_text_cancel);
			Dialog confirmDialog = DialogUtils.createDialogWithButtons(
					this.context,
					vTitle,
					vDescription,
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button starts the download; cancel or back leaves
							// the request pending and nothing is started.
							if (DialogInterface.BUTTON_POSITIVE == which) {
								onConfirm();
							}
						}
					},
					confirm,
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					},
					cancel,
					new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {}
					});
			this.display.showDialog(confirmDialog);
		}
	}

	/**
	 * Dismiss dialog
	 */
	private void dismissDialog() {
		if (this.display != null) {
			this.display.dismiss();
		}
	}

	/**
	 * Build the request of the current download task.
	 */
	private void initRequest(String vTitle, String vUrl, String vDescription, String vFilePath,
			int vType, String vExtraString, Bundle vExtras, int vFlags) {
		this.request = new Request();
		this.request.title = vTitle;
		this.request.url = vUrl;
		this.request.description = vDescription;
		this.request.filePath = vFilePath;
		Logging.d("DownloadHelper", "initRequest ,mFilePath is: " + vFilePath);
		this.request.type = vType;
		this.request.extras = vExtras;
		this.request.flags = vFlags;
	}

	/**
	 * The old display is dismissed before it is replaced. A handler is created only for a non-null
	 * display, so observer events are dropped until one is set.
	 */
	public void setDownloadDisplay(DownloadDialog vDisplay) {
		dismissDisplay();
		display = vDisplay;
		if(display != null){
			displayHandler = new DisplayHandler(this);
		}
	}

	/**
	 * Dismiss dialog
	 */
	private void dismissDisplay() {
		if (this.display != null) {
			this.display.dismiss();
		}
	}

	/**
	 * Restart all download tasks.
	 */
	public void restartAll() {
		if (this.downloadManager != null) {
			this.downloadManager.restartAll();
		}
	}
	
	/**
	 * Resume all download tasks.
	 */
	public void resumeAll() {
		if (this.downloadManager != null) {
			this.downloadManager.resumeAll();
		}
	}

	/**
	 * Resume current download task with specific url.
	 */
	public void resume(String vUrl) {
		if (this.downloadManager != null) {
			this.downloadManager.resumeTask(vUrl);
		}
	}

	/**
	 * Restart current download task with specific url.
	 */
	public void restart(String vUrl) {
		if (this.downloadManager != null) {
			this.downloadManager.restartTask(vUrl);
		}
	}

	/**
	 * Stop current download task with specific url.
	 */
	public void stop(String vUrl) {
		if (this.downloadManager != null) {
			this.downloadManager.cancelTask(vUrl);
		}
	}
	
	/**
	 * Stop all download tasks.
	 */
	public void stopAll() {
		if (this.downloadManager != null) {
			this.downloadManager.cancelAll();
		}
	}

	/**
	 * Remove current download task.
	 */
	public void remove(String vUrl) {
		if(downloadManager != null){
			downloadManager.deleteTask(vUrl);
		}
	}

	/**
	 * Remove download tasks of the given type.
	 */
	public void remove(int vType) {
		if(downloadManager != null){
			downloadManager.removeTasks(vType);
		}
	}

	/**
	 * Remove all download tasks.
	 */
	public void removeAll() {
		if(downloadManager != null){
			downloadManager.releaseAll();
		}
	}

	/**
	 * Change download task visibility.
	 */
	public void changeVisibility(String vUrl, boolean show) {
		if(downloadManager != null){
			downloadManager.setTaskFlag(vUrl, show);
		}
	}

	/**
	 * Change all download task visibility.
	 */
	public void changeAllVisibility(boolean show) {
		if(downloadManager != null){
			downloadManager.setNotificationEnabled(show);
		}
	}

	/**
	 * Get all download task info including error info
	 * 
	 * @return task info list, null if there is no download manager.
	 */
	public ArrayList<DownloadObserverInfo> getAllDownloadInfos() {
		// Raw cast of the controller's list; the caller gets the same runtime object as an
		// ArrayList.
		return (downloadManager != null) ? (ArrayList) this.downloadManager.getAllTasks() : null;
	}

	/**
	 * Get download task info of the given type
	 * @return task info list, null if there is no download manager.
	 */
	public ArrayList<DownloadObserverInfo> getDownloadInfo(int type) {
		return (downloadManager != null) ? (ArrayList) this.downloadManager.getTasksByType(type) : null;
	}
	
	/**
	 * Get download task info by url
	 * 
	 * @return task info, null if there is no download manager.
	 */
	public DownloadObserverInfo getDownloadInfo(String vUrl) {
		return (downloadManager != null) ? this.downloadManager.getTaskInfo(vUrl) : null;
	}
	
	/**
	 * Destroy to release all resources.
	 */
	public void destory() {
	}
	
	/**
	 * After yes button confirmed,
	 * Start downloading current task
	 */
	public void onConfirm(){
		if(request != null){
			needConfirm = false;
			startDownload();
		}
	}
	
	@Override
	public void onCancel(){
		if(downloadManager != null && request != null){
			downloadManager.deleteTask(request.url);
		}
		// Clearing the request makes later observer events fail isCurrentTask, so they are
		// ignored.
		request = null;
	}
	
	@Override
	public void onHide(){
		if(request != null){
			if(isHideEnabled()){
				remove(request.url);
			} else if(isNotifyEnabled()){
				changeVisibility(request.url, true);
			}
			hidden = true;
			downloadFlags &= ~0xf00000;
		}
	}
	
	private boolean shouldShowInstallDialog(){
		// The install dialog is shown only after the user hid the download and the flags carry
		// 0x20000.
		return this.hidden && ((this.downloadFlags & 0x20000) == 0x20000);
	}
	
	private boolean isDialogSuppressed(){
		return DownloadFlags.isTypeSmall(downloadFlags);
	}
	
	private boolean isHideEnabled(){
		return DownloadFlags.isTypeMedium(downloadFlags);
	}
	
	private boolean isNotifyEnabled(){
		return DownloadFlags.isTypeLarge(downloadFlags);
	}

	/**
	 * Hide download dialog.
	 */
	public void hideDownload() {
		if (Logging.isDebugLogging()) {
			Logging.i("DownloadHelper", "hideDownload");
		}
		// Runs only once per display: display is nulled at the end, which stops all later dialog
		// handling by this helper. Medium-type tasks are removed unless they are in status 5,
		// status 6 or a final status. This path needs a non-null downloadManager.
		if (!hidden && display != null && !isDialogSuppressed() && request != null) {
			if(isHideEnabled()){
				DownloadObserverInfo info = downloadManager.getTaskInfo(request.url);
				if(info != null){
					int status = info.getStatus();
					if(status != 6){
						if(status != 5){
							if(!TaskStatus.isFinalStatus(info.getStatus())){
								remove(request.url);
							}
						}
					}
				}
			} else if(isNotifyEnabled()){
				changeVisibility(request.url, true);
			}
			display.dismiss();
			display = null;
		}
	}

	/**
	 * Finish this download helper.
	 */
	public void finish() {
		dismissDialog();
	}

	/**
	 * Handle download observer callback.
	 * Message codes: 1 added, 2 removed, 3 status changed, 4 progress.
	 */
	private DownloadObserver observer = new DownloadObserver() {
		@Override
		public void onStatusChanged(DownloadObserverInfo observerInfo) {
			if (Logging.isDebugLogging()) {
				Logging.d("DownloadHelper", "onStatusChanged: " + observerInfo.getStatus());
			}
			if(displayHandler != null){
				displayHandler.sendMessage(displayHandler.obtainMessage(3, observerInfo));
			}
		}
		
		@Override
		public void onRemoved(DownloadObserverInfo observerInfo) {
			if(displayHandler != null){
				displayHandler.sendMessage(displayHandler.obtainMessage(2, observerInfo));
			}
		}

		@Override
		public void onProgress(DownloadObserverInfo observerInfo) {
			if(displayHandler != null){
				displayHandler.sendMessage(displayHandler.obtainMessage(4, observerInfo));
			}
		}
		
		@Override
		public void onAdded(DownloadObserverInfo observerInfo) {
			if(displayHandler != null){
				displayHandler.sendMessage(displayHandler.obtainMessage(1, observerInfo));
			}
		}
	};
	
	/**
	 * Check current task is running one or not.
	 */
	private boolean isCurrentTask(DownloadObserverInfo info){
		// True only when the info url equals the current request url; a null request or url never
		// matches.
		return !(info == null || request == null || request.url == null || !request.url.equals(info.getUrl()));
	}
	
	/**
	 * Show installing dialog
	 */
	private void handleOnInstallStart(DownloadObserverInfo info) {
		if (Logging.isDebugLogging()) {
			Logging.d("DownloadHelper", "handleOnInstallStart " + info.getType());
		}
		if (this.display != null && shouldShowInstallDialog()) {
			this.display.showInstall(info.getTitle());
		}
	}
	
	/**
	 * Dismiss installing dialog
	 */
	private void handleOnInstallFinished() {
		if (Logging.isDebugLogging()) {
			Logging.d("DownloadHelper", "handleOnInstallFinished ");
		}
		if (this.display != null) {
			if (shouldShowInstallDialog()) {
				this.display.dismiss();
			}
		}
	}

	/**
	 * Dismiss downloading dialog
	 */
	private void handleOnFinished(DownloadObserverInfo info) {
		if (Logging.isDebugLogging()) {
			Logging.d("DownloadHelper", "handleOnFinished " + info.getType());
		}
		if (this.display != null) {
			this.display.dismiss();
		}
	}

	/**
	 * Show error dialog
	 */
	private void handleOnError(DownloadObserverInfo info) {
		if (Logging.isDebugLogging()) {
			Logging.d("DownloadHelper", "handleOnError " + info.getType());
		}
		if (this.display != null) {
			if (!isDialogSuppressed()) {
				// if download dialog isn't hidden to diplay download progress,
				// show error dialog
				this.display.showErrorTipInfo(info);
			}
		}
	}

	/**
	 * Update downloading progress
	 */
	private void handleOnRunning(DownloadObserverInfo info) {
		if (Logging.isDebugLogging()) {
			Logging.d("DownloadHelper", "handleOnRunning " + info.getType());
		}
		if (this.display != null) {
			if (!isDialogSuppressed()) {
				this.display.setProgress(info.getType(), info.getTitle(), isNotifyEnabled(),
						info.getCurrentBytes(), info.getTotleBytes());
			}
		}
	}
	
	/**
	 * Statuses: 6 shows the error, 4 closes the dialogs, 7 shows installing and 8 closes it; 2 and
	 * all other statuses do nothing.
	 */
	private void handleStatusChanged(DownloadObserverInfo info){
		if(!isCurrentTask(info)){
			return;
		}
		switch (info.getStatus()) {
		case 2:
			break;
		case 6:
			handleOnError(info);
			break;
		case 4:
			handleOnFinished(info);
			break;
		case 8:
			handleOnInstallFinished();
			break;
		case 7:
			handleOnInstallStart(info);
			break;
		default:
			break;
		}
	}
	
	private void handleProgress(DownloadObserverInfo info){
		if(isCurrentTask(info)){
			handleOnRunning(info);
		}
	}
	
	/**
	 * A task that already carries an error code when added has failed, just display error dialog.
	 */
	private void handleAdded(DownloadObserverInfo info){
		if(isCurrentTask(info)){
			if(info.getErrorCode() != 0){
				handleOnError(info);
				// Nulling the url detaches the failed request, so later events for that url are
				// ignored.
				request.url = null;
			}
		}
	}
	
	/**
	 * Handler to execute runnables in the UI thread.
	 */
	private static class DisplayHandler extends Handler {
		private WeakReference<DownloadHelperImpl> implRef;
		public DisplayHandler(DownloadHelperImpl download){
			super(Looper.getMainLooper());
			implRef = new WeakReference<DownloadHelperImpl>(download);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(implRef.get() != null){
				DownloadHelperImpl impl = implRef.get();
				switch (msg.what) {
					case 1:
						impl.handleAdded((DownloadObserverInfo)msg.obj);
						break;
					case 3:
						impl.handleStatusChanged((DownloadObserverInfo)msg.obj);
						break;
					case 4:
						impl.handleProgress((DownloadObserverInfo)msg.obj);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Contains the parameters of a download task.
	 */
	class Request {
		int type;
		String title;
		String description;
		String url;
		String filePath;
		Bundle extras;
		int flags;
	}

	/**
	 * Callback invoked after binding finished.
	 */
	public interface OnDownloadBindListener {
		void onBindFinished(int vResult);
	}
	
	@Override
	public void bindObserver(String vUrl, DownloadTaskCallBack callBack) {
		registerObserver(vUrl, callBack.getObserver());
	}
	
	private void registerObserver(String vUrl, DownloadObserver observer){
		if(downloadManager != null){
			downloadManager.addObserver(vUrl, observer);
		}
	}

	@Override
	public void unBindObserver(String vUrl) {
		if(downloadManager != null){
			downloadManager.removeObserver(vUrl);
		}
	}

	/**
	 * Constructor
	 */
	public DownloadHelperImpl(Context vContext, DownloadController vDownloadManager) {
		this.context = vContext;
		this.downloadManager = vDownloadManager;
	}
	

}
