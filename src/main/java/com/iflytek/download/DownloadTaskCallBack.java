/*
 * Turns download events into main-thread callbacks. The inner observer, handed out by getObserver,
 * receives each event on whatever thread reports it and posts it as a message to a handler bound
 * to the main looper. That handler then calls the matching abstract method of the subclass.
 * Because the handler holds the callback only weakly, queued messages alone do not keep it alive,
 * and once it has been collected, pending events are dropped.
 */
package com.iflytek.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.download.callback.DownloadObserver;
import com.iflytek.util.log.Logging;

import java.lang.ref.WeakReference;

/**
 * 下载状态变化监控的回调，所有的回调函数都会运行在主线程.
 */

public abstract class DownloadTaskCallBack {

    protected DownloadTaskCallBack() {
    }

    public abstract void onAdded(DownloadObserverInfo observerInfo);

    public abstract void onStatusChanged(DownloadObserverInfo observerInfo);

    public abstract void onRemoved(DownloadObserverInfo observerInfo);

    public abstract void onProgress(DownloadObserverInfo observerInfo);

    /**
     * Message codes that tag each event so handleMessage can route it to the matching abstract
     * method.
     */
    private static final int STATUS_ADD = 1;
    private static final int STATUS_DELETED = 2;
    private static final int STATUS_CHANGED = 3;
    private static final int PROGRESS = 4;

    /**
     * Each method only enqueues the info object, so no subclass code runs on the reporting thread.
     * The handler field is read at call time; it is assigned right after this field during
     * construction.
     */
    private DownloadObserver observer = new DownloadObserver() {

        @Override
        public void onAdded(DownloadObserverInfo info) {
            if (Logging.isDebugLogging()) {
                Logging.d("APP", "DownloadTaskCallBack onAdded" + info.getType());
            }
            handler.sendMessage(handler.obtainMessage(STATUS_ADD, info));
        }

        @Override
        public void onRemoved(DownloadObserverInfo info) {
            handler.sendMessage(handler.obtainMessage(STATUS_DELETED, info));
        }

        @Override
        public void onProgress(DownloadObserverInfo info) {
            handler.sendMessage(handler.obtainMessage(PROGRESS, info));
        }

        @Override
        public void onStatusChanged(DownloadObserverInfo info) {
            if (Logging.isDebugLogging()) {
                Logging.d("APP", "DownloadTaskCallBack onStatusChanged" + info.getType());
            }
            handler.sendMessage(handler.obtainMessage(STATUS_CHANGED, info));
        }
    };
    private UIHandler handler = new UIHandler(this);

    DownloadObserver getObserver() {
        return observer;
    }

    /**
     * Static so it holds no hidden reference to the outer callback; the WeakReference is its only
     * link to it.
     */
    private static class UIHandler extends Handler {
        private WeakReference<DownloadTaskCallBack> callBack;

        public UIHandler(DownloadTaskCallBack callBack) {
            super(Looper.getMainLooper());
            this.callBack = new WeakReference<DownloadTaskCallBack>(callBack);
        }

        @Override
        public void handleMessage(Message message) {

            // Events share one looper queue, so they arrive in posting order. A what value that
            // matches none of the four codes is ignored.
            if (callBack.get() != null) {
                DownloadTaskCallBack tempCallBack = callBack.get();
                int what = message.what;
                DownloadObserverInfo observerInfo = (DownloadObserverInfo) message.obj;
                switch (what) {
                    case STATUS_ADD:
                        tempCallBack.onAdded(observerInfo);
                        if (Logging.isDebugLogging()) {
                            Logging.d("APP", "DownloadTaskCallBack callBack.onAdded" + observerInfo.getType());
                        }
                        break;
                    case STATUS_DELETED:
                        tempCallBack.onRemoved(observerInfo);
                        break;

                    case STATUS_CHANGED:
                        tempCallBack.onStatusChanged(observerInfo);
                        if (Logging.isDebugLogging()) {
                            Logging.d("APP", "DownloadTaskCallBack callBack.onStatusChanged" + observerInfo.getType());
                        }
                        break;

                    case PROGRESS:
                        tempCallBack.onProgress(observerInfo);
                        break;

                    default:
                }
            }
        }
    }
}
