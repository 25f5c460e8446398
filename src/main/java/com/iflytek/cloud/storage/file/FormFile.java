/*
 * Holds one multipart upload part: the form field name, the file name sent to the server, a file
 * path, a format tag and optional in-memory Speex bytes. getValue decides which bytes are sent.
 */
package com.iflytek.cloud.storage.file;

import com.iflytek.util.io.AudioUtils;
import com.iflytek.util.io.FileUtils;

// 请求参数类，封装请求信息
public class FormFile {

    private String name; // 定义请求参数名称
    private String filePath; // 上传文件路径
    private String fileName; // 上传文件名称
    private byte[] speexData;
    private String fmt; // 文件后缀

    public void setSpeexData(byte[] speexData) {
        this.speexData = speexData;
    }

    public void setFmt(String fmt) {
        this.fmt = fmt;
    }

    public String getFmt() {
        return fmt;
    }

    public byte[] getSpeexData() {
        return speexData;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Decided from filePath alone, not from fileName or fmt.
     */
    public boolean isAudiofile() {
        return AudioUtils.isAudio(this.filePath);
    }

    public byte[] getDefaultValue() {
        return FileUtils.readFileBytesAt(filePath);
    }

    /**
     * The in-memory bytes are returned only when fmt equals "spx" and speexData was set. Any other
     * fmt, a null fmt, or "spx" without data falls back to reading the file at filePath.
     */
    public byte[] getValue() {
        byte[] result = null;
        if (getFmt() != null && getFmt().equals("spx")) {
            if (speexData != null) {
                result = speexData;
            } else {
                result = getDefaultValue();
            }
        } else {
            result = getDefaultValue();
        }
        return result;
    }

}
