package com.iflytek.download.task;

/**
 * Listener handed to the download factory; no member of it is called.
 */
public interface DownloadListener {
}
