/*
 * Carries a snapshot of one download's state to observers. It is filled from a DownloadTask, from
 * another instance, or from a Parcel, and then read through plain getters and setters.
 * writeToParcel and the Parcel constructor must keep one field order so the object survives being
 * passed through a Parcel intact. getPercent derives progress from the two byte counters. With the
 * empty constructor, status and errorCode start at -1, while type, netType and the byte counters
 * start at 0.
 */
package com.iflytek.download;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.iflytek.download.data.DownloadTask;

/**
 * 处理下载任务时notify的数据载体
 */
public class DownloadObserverInfo implements Parcelable {

    private int type;

    private long currentBytes;
    private boolean range;
    private long totalBytes;

    private long lastDownloadTime;

    /**
     * Stays at -1 unless a constructor or setStatus supplies a value.
     */
    private int status = -1;

    private String filePath;
    private String specifiedPath;
    private String title;
    private String desc;
    private String url;
    private String mimeType;

    /**
     * Stays at -1 unless set or copied in. DownloadUtils.getDownloadErrorDescription maps -1, like
     * any value outside its table, to the unknown-error text.
     */
    private int errorCode = -1;

    private boolean visibility;

    private Bundle extra;

    private int netType;

    public DownloadObserverInfo(){

    }

    /**
     * Copies each field from another instance. Strings and primitives end up equal, but extra is
     * assigned the same Bundle object that info.getExtra returns, so a change made to it through
     * either instance shows in both.
     */
    public DownloadObserverInfo(DownloadObserverInfo info) {
        type = info.getType();
        title = info.getTitle();
        url = info.getUrl();
        filePath = info.getFilePath();
        specifiedPath = info.getSpecifiedPath();
        desc = info.getDesc();
        mimeType = info.getMimeType();
        status = info.getStatus();
        totalBytes = info.getTotleBytes();
        currentBytes = info.getCurrentBytes();
        errorCode = info.getErrorCode();
        range = info.isRange();
        visibility = info.isVisibility();
        extra = info.getExtra();
        lastDownloadTime = info.getLastDownloadTime();
        netType = info.getNetType();
    }

    /**
     * Takes the task's values at call time, so later changes to primitive fields of the task are
     * not reflected here. The task's total and current lengths become totalBytes and currentBytes,
     * which getPercent reads.
     */
    public DownloadObserverInfo(DownloadTask downloadTask) {
        type = downloadTask.getType();
        title = downloadTask.getTitle();
        url = downloadTask.getUrl();
        filePath = downloadTask.getFilePath();
        specifiedPath = downloadTask.getSpecifiedPath();
        desc = downloadTask.getDesc();
        mimeType = downloadTask.getMimeType();
        status = downloadTask.getStatus();
        totalBytes = downloadTask.getTotalLength();
        currentBytes = downloadTask.getCurrentLength();
        errorCode = downloadTask.getErrorCode();
        range = downloadTask.isRange();
        visibility = downloadTask.isVisibility();
        extra = downloadTask.getBundle();
        lastDownloadTime = downloadTask.getLastDownload();
        netType = downloadTask.getNetType();
    }

    /**
     * 获取文件保存路径
     *
     * @return 文件保存路径
     */
    public String getSpecifiedPath() {
        return specifiedPath;
    }

    /**
     * 设置文件保存路径
     *
     * @param specifiedPath 文件保存路径
     */
    public void setSpecifiedPath(String specifiedPath) {
        this.specifiedPath = specifiedPath;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setTotleBytes(long totleBytes) {
        this.totalBytes = totleBytes;
    }

    public long getTotleBytes() {
        return totalBytes;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public long getLastDownloadTime() {
        return lastDownloadTime;
    }

    public void setLastDownloadTime(long lastDownloadTime) {
        this.lastDownloadTime = lastDownloadTime;
    }

    public boolean isVisibility() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public boolean isRange() {
        return range;
    }

    public void setRange(boolean range) {
        this.range = range;
    }

    public int getNetType() {
        return netType;
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }

    public Bundle getExtra() {
        return extra;
    }

    public void setExtra(Bundle extra) {
        this.extra = extra;
    }

    /**
     * Returns a whole percent, truncated toward zero. For example, 512 of 2048 bytes gives 0.25 *
     * 100 = 25, and 1023 of 1024 gives 99 rather than 100. A zero total returns 0 before dividing,
     * so an unknown length never reaches the division.
     */
    public int getPercent() {
        return totalBytes == 0 ? 0 : (int) (1.0 * currentBytes / totalBytes * 100.0);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in a fixed order that the Parcel constructor reads back one for one.
     * Booleans go as 1 or 0, and lastDownloadTime is written last, after netType. Adding, removing
     * or reordering a write without the same change in the reader shifts every later value.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(filePath);
        dest.writeString(specifiedPath);
        dest.writeString(desc);
        dest.writeString(mimeType);
        dest.writeInt(status);
        dest.writeLong(totalBytes);
        dest.writeLong(currentBytes);
        dest.writeInt(errorCode);
        dest.writeInt(range ? 1 : 0);
        dest.writeInt(visibility ? 1 : 0);
        dest.writeBundle(extra);
        dest.writeInt(netType);
        dest.writeLong(lastDownloadTime);
    }

    /**
     * Required by Android's Parcelable contract; createFromParcel delegates to the Parcel
     * constructor below.
     */
    public static final Parcelable.Creator<DownloadObserverInfo> CREATOR = new Creator<DownloadObserverInfo>() {

        public DownloadObserverInfo[] newArray(int size) {
            return new DownloadObserverInfo[size];
        }

        public DownloadObserverInfo createFromParcel(Parcel source) {
            return new DownloadObserverInfo(source);
        }
    };

    /**
     * Reads in exactly the order writeToParcel uses. A boolean is true only when the stored int is
     * 1.
     */
    public DownloadObserverInfo(Parcel in) {
        type = in.readInt();
        title = in.readString();
        url = in.readString();
        filePath = in.readString();
        specifiedPath = in.readString();
        desc = in.readString();
        mimeType = in.readString();
        status = in.readInt();
        totalBytes = in.readLong();
        currentBytes = in.readLong();
        errorCode = in.readInt();
        range = (in.readInt() == 1);
        visibility = (in.readInt() == 1);
        extra = in.readBundle();
        netType = in.readInt();
        lastDownloadTime = in.readLong();
    }
}
