/*
 * Static entry points that build download objects: createTask returns a DownloadTaskImpl and
 * createDownloader a FileDownloader, each from the given type and listener, with an id for the
 * downloader.
 */
package com.iflytek.download.api;

import com.iflytek.download.impl.DownloadTaskImpl;
import com.iflytek.download.impl.FileDownloader;
import com.iflytek.download.task.DownloadListener;
import com.iflytek.download.task.DownloadRequest;
import com.iflytek.download.task.DownloadTask;

/**
 * <pre>
 * 对外接口
 * </pre>
 */
public class DownloadFactory {
    public static DownloadTask createTask(int type, DownloadListener listener) {
        return new DownloadTaskImpl(type, listener);
    }

    public static DownloadRequest createDownloader(long id, int type,
                    DownloadListener listener) {
        return new FileDownloader(id, type, listener);
    }
}
