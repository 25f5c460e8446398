/*
 * Wraps a download record as an entity of this package. The constructor accepts any object and,
 * when it is a DownloadObserverInfo, copies its sixteen listed properties into this instance
 * through the inherited setters.
 */
package com.iflytek.cloud.im.entity;

import com.iflytek.download.DownloadObserverInfo;

public class DownloadInfo extends DownloadObserverInfo {

    public DownloadInfo(Object info){
        // instanceof is false for null and for every other type, so those arguments build a record
        // whose inherited fields all keep their defaults instead of throwing.
        if (info instanceof DownloadObserverInfo){
            DownloadObserverInfo temp = (DownloadObserverInfo) info;
            setType(temp.getType());
            setTitle(temp.getTitle());
            setUrl(temp.getUrl());
            setFilePath(temp.getFilePath());
            setSpecifiedPath(temp.getSpecifiedPath());
            setDesc(temp.getDesc());
            setMimeType(temp.getMimeType());
            setStatus(temp.getStatus());
            setTotleBytes(temp.getTotleBytes());
            setCurrentBytes(temp.getCurrentBytes());
            setErrorCode(temp.getErrorCode());
            setRange(temp.isRange());
            setVisibility(temp.isVisibility());
            setExtra(temp.getExtra());
            setLastDownloadTime(temp.getLastDownloadTime());
            setNetType(temp.getNetType());
        }
    }
}
