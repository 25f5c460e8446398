/*
 * Downloads one URL into a file, resuming from a partial file when one is given, and reports to
 * the DownloadCallback set through setListener. start picks the directory and resume offset
 * through prepareDirectory, then queues an HttpRequest that asks for the remaining byte range.
 * During the transfer the request calls onStart, which names the .tmp file and opens it for
 * appending, and onData for each chunk, which writeData stores while throttling progress reports.
 * Its response and error listeners then reach onComplete, which can decode spx into pcm and
 * renames the .tmp file, or onError. The cancelled flag is checked between steps, so a cancel
 * stops writing and silences the listener; completion and errors both close the stream.
 */
package com.iflytek.download.impl;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.iflytek.download.callback.DownloadCallback;
import com.iflytek.download.http.Listeners;
import com.iflytek.download.http.RequestError;
import com.iflytek.download.http.RequestQueue;
import com.iflytek.download.http.request.HttpRequest;
import com.iflytek.download.task.DownloadListener;
import com.iflytek.download.task.DownloadRequest;
import com.iflytek.speex.AudioCoder;
import com.iflytek.util.device.StorageUtils;
import com.iflytek.util.io.FileUtils;
import com.iflytek.util.log.Logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileDownloader implements DownloadRequest, Listeners.ProgressCallback {

    /**
     * Captures the quoted value after filename= with an optional leading attachment; for example,
     * attachment; filename="a b.mp3" yields a b.mp3. An unquoted name does not match.
     */
    private static final Pattern FILENAME_PATTERN = Pattern.compile("(?:attachment;)*\\s*filename\\s*=\\s*\"([^\"]*)\"");

    /**
     * Path being written: the resumed partial file set by prepareDirectory, or the resolved name
     * plus .tmp set in onStart; releaseResources clears it.
     */
    private String tempFilePath;
    private FileOutputStream outputStream;
    private String extension;

    private RequestQueue requestQueue;
    private HttpRequest request;

    private DownloadCallback listener;
    /**
     * Bytes already on disk. start seeds it from the resumed file length and writeData advances
     * it; it sets the Range offset and the progress figures.
     */
    private long downloadedBytes;
    private long totalBytes;
    /**
     * Minimum number of new bytes between progress reports, one hundredth of totalBytes.
     */
    private long progressStep;
    private long lastReportedBytes;
    private long lastProgressTime;
    /**
     * Set by cancel. Once it is true, the write steps return -2 and no further listener callbacks
     * are made.
     */
    private boolean cancelled;
    private String fileDir;
    private String errorMessage;
    // decides whether an existing file is reused
    private boolean reuseFile;
    private String cachedPath;
    private AudioCoder audioCoder = null;

    private long taskId;
    private int sessionType;

    /**
     * Stores the id and type, creates the queue that start adds its request to, and takes the
     * AudioCoder instance that onComplete uses for spx decoding.
     */
    public FileDownloader(long id, int type, DownloadListener listener) {
        this.taskId = id;
        this.sessionType = type;
        this.requestQueue = new RequestQueue();
        if (audioCoder !=null) {
			audioCoder.destroy();
			audioCoder = null;
		}
        audioCoder = AudioCoder.getInstance();
    }

    /**
     * Uses the current time in milliseconds as the task id and 0 as the session type.
     */
    public FileDownloader() {
        this(System.currentTimeMillis(), 0, null);
    }

    @Override
    public void setListener(DownloadCallback listener) {
        this.listener = listener;
    }

    @Override
    public void start(String sUrl, final String resumeFile, final String targetPath,
            final boolean reuse, final String etag) {
        if (Logging.isDebugLogging()) {
            Logging.d("HttpDownload", "currentPath : " + resumeFile
                            + ", specifiedPath : " + targetPath + ", url : " + sUrl);
        }
        errorMessage = null;
        // resumeFile is tried first as a partial file to resume from. Otherwise targetPath is used,
        // starting at 0 bytes. If both give -1, the request fails with 801816 and
        // nothing is queued.
        if(StorageUtils.isExternalStorageMounted()) {
            // Cleared so that only a resumed file found by prepareDirectory sets it; otherwise
            // onStart names a new file.
            tempFilePath = null;
            long bytesRead = prepareDirectory(resumeFile, false);
            if (bytesRead < 0){
                // 如果指定文件不存在，以传质目录为准
                bytesRead = prepareDirectory(targetPath, true);
            }
            if (bytesRead < 0) {
            	onError(801816, null);
                return;
            }
   
            Logging.d("HttpDownload", "mFileDir is: " + fileDir);

            reuseFile = reuse;
            // 断点续传
            downloadedBytes = bytesRead;
            // The response listener completes the download. The error listener passes on the error
            // code and message, or -1 when the error is null.
            request = new HttpRequest(sUrl, new Listeners.ResponseListener<String>() {
                @Override
                public void onResponse(String response, String ext) {
                    onComplete();
                }
            }, new Listeners.ErrorListener() {
                @Override
                public void onErrorResponse(RequestError error) {
                    if (error != null) {
                        onError(error.getErrorCode(), error.getMessage());
                    } else {
                        onError(-1, "Unknow error!");
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headerParams = new HashMap<String, String>();
                    // When resuming, only the rest is asked for: 1000 bytes on disk sends Range:
                    // bytes=1000-. A given etag goes in If-Match, so the server can refuse the
                    // request if the resource changed.
                    if (downloadedBytes > 0) {
                        if (etag != null) {
                            headerParams.put("If-Match", etag);
                        }
                        headerParams.put("Range", "bytes=" + downloadedBytes + "-");
                    }
                    // Identity encoding keeps body offsets equal to file offsets, and the Range
                    // value depends on that.
                    headerParams.put("Accept-Encoding", "identity");
                    return headerParams;
                }

                @Override
                public String getBodyContentType() {
                    return "binary/octet-stream";
                }

                @Override
                public long getStartPosition() {
                    return downloadedBytes;
                }
            };
            // Makes this object receive onStart and onData during the transfer.
            request.setProgressCallback(this);
            requestQueue.add(request);
        } else {
        	// Without mounted external storage the download fails with 801801 before any request
        	// is made.
        	onError(801801, null);
        }
    }

    /**
     * Sets fileDir from path and returns the offset to resume from, or -1 when path yields
     * nothing. An existing directory gives 0. An existing file sets its parent as fileDir; unless
     * specified, it also becomes tempFilePath and its length is returned, otherwise 0. A missing
     * specified path gives 0, with fileDir set to the path if it ends in the separator and to its
     * parent part if not, so a missing /sdcard/a/b.mp3 gives /sdcard/a. A missing unspecified
     * path, or an empty one, gives -1.
     */
    private long prepareDirectory(String path, boolean specified) {
        long bytesRead = -1;
        if (!TextUtils.isEmpty(path)) {
            Logging.d("HttpDownload", "path is: " + path + "  specified is: " + specified);
            File file = new File(path);
            if (file.exists()) {
                if (file.isDirectory()) {
                    fileDir = path;
                } else {
                    fileDir = file.getParentFile().getAbsolutePath();
                    if(!specified) {
                    	tempFilePath = path;
                        bytesRead = file.length();
                        return bytesRead;
                    }
                }
                bytesRead = 0;
            } else if(specified){
                if (path.endsWith(File.separator)) {
                    fileDir = path;
                } else {
                    int curPos = path.lastIndexOf(File.separator);
                    if (curPos < 0 || curPos >= path.length()) {
                        // TODO illegal file path
                        fileDir = path;
                    } else {
                        fileDir = path.substring(0, path.lastIndexOf(File.separator));
                    }
                }
                bytesRead = 0;
            }
        }
        return bytesRead;
    }

    @Override
    public synchronized void cancel() {
        cancelled = true;
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public long getTaskId() {
        return taskId;
    }

    /**
     * Returns the first quoted filename in the header value, or null when none matches.
     */
    private static String extractFileName(String disposition) {
        try {
            Matcher matcher = FILENAME_PATTERN.matcher(disposition);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (IllegalStateException ignored) {
        }
        return null;
    }

    /**
     * Splits the sanitized name into base and extension, prefixes the base with directory (adding
     * a trailing separator if needed), and returns the path that FileUtils.findAvailableName gives
     * for that base, extension and temp suffix, together with the extension.
     */
    private static String[] resolveFileNames(final String directory, final String url,
            final String fileName, final String rawUrl, final String mime, String dotTempExtension) {

        String filePath = directory;
        String filename = buildFileName(url, fileName, rawUrl);
        if(filename == null){
            return null;
        }
        String ext = FileUtils.getFileExtension(filename);
        filename = FileUtils.removeExtension(filename);

        if (filePath != null && !filePath.endsWith(File.separator)){
            filePath = filePath  + File.separator;
        }

        if (filePath!= null){
            filename = filePath + filename;
        }

        filePath = FileUtils.findAvailableName(filename, ext, dotTempExtension);

        Logging.d("HttpDownload", "realFileName = " + filePath);
        
        return new String[] {filePath, ext};
    }

    /*
     * picks the best matching file name
     */
    private static String buildFileName(final String url, final String fileName, final String rawUrl) {

        // Tries in order the Content-Disposition filename, the last segment of rawUrl, the last
        // segment of url, and then downloadfile. A URL is used only if, once decoded, it does not
        // end in / and has no ?.
        String filename = null;
        // Reconstruct the filename from the Content-Disposition header
        if (filename == null && fileName != null) {
            filename = extractFileName(fileName);
            if (filename != null) {
                // Keeps only the part after the last slash, so dir/a.txt gives a.txt.
                int index = filename.lastIndexOf('/') + 1;
                if (index > 0) {
                    filename = filename.substring(index);
                }
            }
        }
        if (filename == null && rawUrl != null) {
            // Attempt to extract the file basename from the rawUrl.
            String decodedUrl = Uri.decode(rawUrl);
            if (decodedUrl != null && ! decodedUrl.endsWith("/") &&
            		decodedUrl.indexOf('?') < 0) {
            	int index = decodedUrl.lastIndexOf('/') + 1;
                if (index > 0) {
                    decodedUrl = decodedUrl.substring(index);
                }
                filename = decodedUrl;
            }
            Logging.e("parsefilename3", filename);
        }
        if (filename == null) {
        	// Attempt to extract the file basename from the url.
        	String decodedUrl = Uri.decode(url);
        	// Unlike rawUrl, a url with no slash leaves the name unset rather than using the whole
        	// string.
        	if (decodedUrl != null && ! decodedUrl.endsWith("/") &&
                     decodedUrl.indexOf('?') < 0) {
                 int index = decodedUrl.lastIndexOf('/') + 1;
                 if (index > 0) {
                     filename = decodedUrl.substring(index);
                 }
             }
        }
        // Last resort. Use a generic filename
        if (filename == null) {
            filename = "downloadfile";
        }
        
        // Replaces each run of characters other than letters, digits, dot, dash and underscore
        // with one underscore, so my song (1).mp3 becomes my_song_1_.mp3.
        return filename.replaceAll("[^a-zA-Z0-9\\.\\-_]+", "_");
    }

    /**
     * Closes the stream, ignoring close errors, and clears tempFilePath. It runs at the end of
     * both onComplete and onError.
     */
    private void releaseResources() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
            outputStream = null;
        }
        tempFilePath = null;
    }

    /**
     * Runs when the response starts and returns 0 on success or a nonzero code, with -2 for
     * cancelled. A resumed tempFilePath is kept; otherwise the resolved name gets .tmp appended.
     * It returns 801802 when free external space is below totalLen minus the bytes held: 5 MB free
     * for a 10 MB file with 2 MB held leaves 8 MB needed.
     */
    @Override
    public int onStart(long totalLen, String mimeType, String url, String etag,
            String contentDisposition, String rawUrl) {
        int errCode = 0;

        if (cancelled) {
            return -2;
        }
        
        if (fileDir == null){
        	return 801816;
        }
        Logging.d("HttpDownload", "onStart, mFileDir : " + fileDir + " & mimeType :" + mimeType);
        
        String[] realFile = resolveFileNames(fileDir, url, contentDisposition, rawUrl, mimeType, ".tmp");
        
        if(realFile == null){
            return 801816;
        }
        // Only a fresh download needs a name, because prepareDirectory has already set the path of
        // a resumed file.
        if(tempFilePath == null){
	        tempFilePath = realFile[0];
	        if (tempFilePath == null) {
	        	errorMessage = "file name is null";
	            return 801816;
	        } else {
	        	tempFilePath += ".tmp";
	        }
        }
        // Taken from the resolved name even when resuming; onComplete builds the final name from
        // it.
        extension = realFile[1];
        if (Logging.isDebugLogging()) {
            Logging.d("HttpDownload", "onStart, bytesRead : " + downloadedBytes
                    + ", length : " + totalLen);
            Logging.d("HttpDownload", "onStart, filename : " + tempFilePath
                            + ", extension : " + extension);
        }
        long availableSpace = StorageUtils.getAvailableBytes(
                StorageUtils.getExternalStorageDir());
        long leftSize = totalLen - downloadedBytes;
        if (availableSpace < leftSize) {
            errorMessage = "availableSpace is " + availableSpace + ", while left size is " + leftSize;
            return 801802;
        }

        // A directory that still cannot be found makes the FileOutputStream below throw
        // FileNotFoundException, reported as 801803.
        File processingDir = new File(fileDir);
        if (!processingDir.exists()) {
            processingDir.mkdirs();
        }

        // check interrupt status
        if (cancelled) {
            return -2;
        }

        try {
            totalBytes = totalLen;
            // 显示进度时百分比去整数，所以每1%提供一次可靠
            progressStep = totalBytes / 100;
            lastProgressTime = SystemClock.elapsedRealtime();
            // Starts at 0 rather than at the resumed offset, so the first chunk after a resume
            // passes the size test at once.
            lastReportedBytes = 0;
            // Append mode keeps the bytes of a resumed file in front, matching the Range offset.
            outputStream = new FileOutputStream(tempFilePath, true);
            // check the status before calling the listener callback
            if (cancelled) {
                return -2;
            }
            // The listener receives the .tmp path, not the final name.
            if (listener != null) {
                listener.onStart(totalLen, mimeType, tempFilePath, etag, this);
            }
        } catch (FileNotFoundException e) {
            if (Logging.isDebugLogging()) {
                Logging.e("HttpDownload", "onStart, create file error", e);
            }
            e.printStackTrace();
            errCode = 801803;
            errorMessage = e.getMessage();
        }

        return errCode;
    }

    /**
     * Appends one chunk and returns 0, -2 when cancelled, or, on a write error, 801801 or 801802
     * depending on whether external storage is still mounted. Cancellation is checked before the
     * write, after it and after the flush, so a cancel between these steps returns before the
     * chunk is counted.
     */
    public int writeData(byte[] data, int dataLength) {
        int errCode = 0;

        // check interrupt status: should be checked at the beginning and end
        if (cancelled) {
            return -2;
        }

        try {
            outputStream.write(data, 0, dataLength);

            // check interrupt status
            if (cancelled) {
                return -2;
            }

            outputStream.flush();

            // check interrupt status
            if (cancelled) {
                return -2;
            }

            // Counted only after the flush, so it matches what has reached the file stream.
            downloadedBytes += dataLength;

            if (listener != null) {
                // 进度回调
                if (downloadedBytes - lastReportedBytes >= progressStep) {
                    long nowTime = SystemClock.elapsedRealtime();
                    // report progress at most once every 30 ms
                    if (nowTime - lastProgressTime >= 30) {
                        // An unknown length (-1) gives 0 percent.
                        int progress = totalBytes > 0
                                ? (int) (downloadedBytes * 100 / totalBytes) : 0;
                        // Integer arithmetic: 500,000 of 2,000,000 bytes gives 25. A report that
                        // the 30 ms gate skips is not retried until another chunk arrives.
                        listener.onProgress(downloadedBytes, progress, this);
                        lastReportedBytes = downloadedBytes;
                        lastProgressTime = nowTime;
                    }
                }
            }
        } catch (IOException e) {
            /* disk write error */
            /* check if it is sd card, and if it is full */
            if (!StorageUtils.isExternalStorageMounted()) {
                errCode = 801801;
            } else {
            	errCode = 801802;
            }
            errorMessage = e.getMessage();
        }

        return errCode;
    }

    /**
     * Chooses cachedPath when reuse is set and a cached path exists. Otherwise the final name is
     * the .tmp path up to its last dot, plus a dot and the extension, or nothing when there is no
     * extension; /d/song.tmp with extension mp3 gives /d/song.mp3.
     */
    public void onComplete() {
        String realFileName = null;
        if (reuseFile && cachedPath != null) {
            realFileName = cachedPath;
        } else {
        	// extension becomes "pcm" before decoding; if decoding throws, the download fails
        	// with 801703 and keeps its ".tmp" name.
        	if(!TextUtils.isEmpty(extension) && extension.equals("spx")) {
        		extension="pcm";
        		
        		try {
		        	/** decode spx to  pcm */
        			byte[] totalData = FileUtils.readFileBytesAt(tempFilePath);
					int length = totalData.length;
					Logging.d("HttpDownload", "original length is: " + length);
		    		byte[] pcmData = null;
					//decode
		    		if(length > 2560) {
						int size = length/2560;
						int left = 0;
						
						if(size >= 1) {
							left = length - size * 2560;
						}
						
						Logging.d("HttpDownload", "size is: " + size + " ,left is: " + left);
						
						boolean endFlag = false;
						for(int i = 0 ; i < size ; i ++) {
							
							if(i < size -1 ) {
								endFlag = false;
							} else if(i == size -1 && left == 0) {
								//总共可以平均分割为size个块，但是正好到最后一个已经到达音频结尾。
								endFlag = true;
							}
							
							byte [] dataItem = FileUtils.copyRange(totalData, i*2560, 2560);
							Logging.d("HttpDownload", "dataItem is: " + dataItem.length);
							byte[] buffer = audioCoder.decode(dataItem, 0,  dataItem.length, endFlag).buffer;
							pcmData =FileUtils.concat(pcmData,buffer);
							
							if(i == size -1 && left > 0) {
								byte[] lastData = FileUtils.copyRange(totalData, (i+1)*2560, left);
								byte[] buffer2 =  audioCoder.decode(lastData, 0,  lastData.length, true).buffer;	
								pcmData =FileUtils.concat(pcmData,buffer2);
							}
						}
		    		}else {
		    			pcmData = audioCoder.decode(totalData,0,length, true).buffer;
		    		}
		    		
		    		/** save to tempFilePath */    		
		    		FileUtils.saveBytes(pcmData, tempFilePath);
										
				} catch (Exception e) {
					Logging.e("HttpDownload", "decode file error:" + e);
					onError(801703, e.toString());
					return;
				}
        		
        	}
        	
            if (TextUtils.isEmpty(extension)) {
            	realFileName = tempFilePath.substring(0, tempFilePath.lastIndexOf('.'));
            }else {
            	realFileName = tempFilePath.substring(0, tempFilePath.lastIndexOf('.')) + "." + extension;
			}
            
        }
        // An existing file at the final name is deleted before the .tmp file is renamed onto it.
        File oldFile = new File(realFileName);
        if (oldFile.exists()) {
        	oldFile.delete();
        }
        File newFile = new File(tempFilePath);
        newFile.renameTo(oldFile);
        // A cancel that arrives after the body is done still lets the rename happen, but no
        // completion is sent.
        if(!cancelled) {
            if (listener != null) {
                listener.onComplete(realFileName, this);
            }
        }
        releaseResources();
    }

    /**
     * Reports unless cancelled, then closes the stream. The .tmp file stays on disk, so a later
     * start given it as resumeFile continues from its length.
     */
    public void onError(int errorCode, String message) {
        if(!cancelled) {
            if (listener != null) {
                listener.onError(errorCode, message, this);
            }
        }
        releaseResources();
    }

    @Override
    public int getSessionType() {
        return sessionType;
    }

    @Override
    public void onData(byte[] data, int dataLength) {
        // cancel also sets the flag after a failure, so later chunks return -2 at once and the
        // request is stopped.
        int errCode = writeData(data, dataLength);
        if (errCode != 0) {
            // A failed write ends the download as an error instead of completing a short file.
            onError(errCode, errorMessage);
            cancel();
        }
    }
}
