package com.iflytek.download.task;

/**
 * A download task made by the download factory; no member of it is called.
 */
public interface DownloadTask {
}
