/*
 * Downloads a message attachment by file id through the cloud storage client into a directory
 * chosen by media type. When the download finishes, the file is renamed to its MD5 and the result
 * is reported through a ResultCallback. download picks the directory, creates it if needed, and
 * sends the file id and the session token as request parameters. Status changes from the client
 * map to success or ERROR_DOWNLOAD_FAIL; the added, removed and progress events are ignored.
 */
package com.iflytek.cloud.im.core.service;

import android.content.Context;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.core.constant.FileConstant;
import com.iflytek.cloud.im.core.util.FileUtil;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.entity.msg.MessageConstant;
import com.iflytek.cloud.im.listener.ResultCallback;
import com.iflytek.cloud.storage.CloudStorage;
import com.iflytek.download.DownloadObserverInfo;
import com.iflytek.download.DownloadTaskCallBack;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class FileDownloader {
    private Context context;

    public FileDownloader(Context context) {
        this.context = context;
    }

    public void download(final int type, String fileId, final ResultCallback callback) {
        String path;
        // Only image, audio and video types have a directory. Any other type reports
        // ERROR_PARAMETER, if a callback exists, and starts no download.
        switch (type) {
            case MessageConstant.MESSAGE_CONTENT_MSG_TYPE_IMG:
                path = FileConstant.getPathImg();
                break;
            case MessageConstant.MESSAGE_CONTENT_MSG_TYPE_AUDIO:
                path = FileConstant.getPathAudio();
                break;
            case MessageConstant.MESSAGE_CONTENT_MSG_TYPE_VIDEO:
                path = FileConstant.getPathVideo();
                break;
            default:
                if (callback != null) {
                    callback.onError(IMClientError.ERROR_PARAMETER);
                }
                return;
        }

        File destDir = new File(path);
        if (!destDir.exists()) {
            // Any missing parent directories are created as well.
            destDir.mkdirs();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("fid", fileId);
        params.put("token", SessionManager.getToken());
        // The storage client is given the target directory before the download is queued.
        CloudStorage.getCloudStorage().setDownloadPath(path);
        CloudStorage.getCloudStorage().download(params, new DownloadTaskCallBack() {
            @Override
            public void onAdded(DownloadObserverInfo info) {

            }

            @Override
            public void onRemoved(DownloadObserverInfo info) {

            }

            @Override
            public void onStatusChanged(DownloadObserverInfo info) {

                // Without a callback, status changes are ignored entirely, so the finished file
                // also keeps its downloaded name.
                if (null == callback) {
                    return;
                }

                // Status 4 leads to hashing and renaming, statuses 6, 5 and -1 report failure, and
                // other statuses produce no callback. Example: a finished /dir/a.jpg whose MD5 is
                // abc becomes /dir/abc, and that path is set on info before onSuccess.
                if (info.getStatus() == 4) {

                    LogDebug.i("IMClientCoreEXT", "onStatusChanged filePath = " + info.getFilePath());
                    String newFilePath = null;
                    try {
                        String md5 = FileUtil.getFileMd5(info.getFilePath());
                        newFilePath = renameFile(info.getFilePath(), md5);
                        LogDebug.i("IMClientCoreEXT", "onStatusChanged newFilePath = " + newFilePath);
                        // A null path means the downloaded file was gone or could not be hashed,
                        // which is reported as a failed download, as is a FileNotFoundException.
                        if (null != newFilePath) {
                            info.setFilePath(newFilePath);
                            callback.onSuccess(info);
                        } else {
                            callback.onError(IMClientError.ERROR_DOWNLOAD_FAIL);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        callback.onError(IMClientError.ERROR_DOWNLOAD_FAIL);
                    }
                } else if (info.getStatus() == 6
                        || info.getStatus() == 5
                        || info.getStatus() == -1) {
                    callback.onError(IMClientError.ERROR_DOWNLOAD_FAIL);
                }
            }

            @Override
            public void onProgress(DownloadObserverInfo info) {

            }


        });
    }

    /**
     * Replaces the last path segment with newName. For "/a/b/x.jpg" and "abc" the result is
     * "/a/b/abc"; directory names are left as they are. If renameTo fails the old path, where the
     * file still is, is returned. A missing file or name gives null.
     */
    private String renameFile(String oldPath, String newName) {
        File oldFile = new File(oldPath);
        String newPath = null;
        if (!oldFile.exists() || newName == null) {
            return null;
        } else {
            // When the path has no slash, lastIndexOf gives -1 and the prefix is empty, so the new
            // name replaces the whole path as a relative file.
            newPath = oldPath.substring(0, oldPath.lastIndexOf("/") + 1) + newName;
            if (!oldFile.renameTo(new File(newPath))) {
                newPath = oldPath;
            }
        }
        return newPath;
    }
}
