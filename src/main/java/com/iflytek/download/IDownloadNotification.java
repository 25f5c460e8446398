package com.iflytek.download;

import com.iflytek.download.data.DownloadTask;

import java.util.Collection;

/**
 * 下载通知接口
 */
public interface IDownloadNotification {

    /**
     * 更新通知
     *
     * @param downloadTask 下载任务
     */
    void updateNotification(DownloadTask downloadTask);

    /**
     * 更新通知
     *
     * @param downloadTasks 下载任务集合
     */
    void updateNotification(Collection<DownloadTask> downloadTasks);

    /**
     * 更新安装完成通知
     *
     * @param downloadTask 下载任务通知
     */
    void updateFinishInstallNotification(DownloadTask downloadTask);

    /**
     * 取消通知
     *
     * @param url 通知标识
     */
    void cancelNotification(String url);

    /**
     * 取消所有通知
     */
    void cancelAllNotification();

}
