/*
 * Client for an HTTP file service covering small and big uploads, merging of uploaded chunks,
 * token requests and downloads. Each public operation copies the caller's map down to a fixed list
 * of allowed keys and adds the app id. It then builds a URL with HttpUtil and starts an
 * asynchronous HttpTask or download, returning the request id that the listener callbacks later
 * echo. Small uploads in pcm format are speex-encoded in 2560-byte pieces before the multipart
 * body is sent. One shared instance holds the context, app id, directories, target URL and current
 * downloader, so createCloudStorage must run before getCloudStorage returns anything.
 */
package com.iflytek.cloud.storage;

import android.content.Context;
import android.os.Environment;

import com.iflytek.net.factory.HttpFactory;
import com.iflytek.net.request.BodyReader;
import com.iflytek.net.request.HttpConfig;
import com.iflytek.net.request.HttpRequest;
import com.iflytek.net.request.HttpTask;
import com.iflytek.cloud.storage.error.ErrorCode;
import com.iflytek.cloud.storage.file.FormFile;
import com.iflytek.cloud.storage.listener.HttpRequestListener;
import com.iflytek.cloud.storage.listener.TokenListener;
import com.iflytek.cloud.storage.parameters.ResponseParameters;
import com.iflytek.cloud.storage.util.HttpUtil;
import com.iflytek.download.DownloadTaskCallBack;
import com.iflytek.download.callback.DownloadApi;
import com.iflytek.download.callback.DownloadController;
import com.iflytek.download.data.DownloadConfig;
import com.iflytek.download.factory.DownloadFactory;
import com.iflytek.speex.AudioCoder;
import com.iflytek.util.io.FileUtils;
import com.iflytek.util.log.Logging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudStorage {
	
	private static final String TAG = "CloudStorage";
	/**
	 * Set by the first createCloudStorage call and cleared by destroy; getCloudStorage returns
	 * null outside that window.
	 */
	private static CloudStorage instance = null;
	
	private Context context;
	private String fileUrl = "http://im.cloud.example:1208/rest/v1/file";
	private String appId;
	
	private DownloadApi downloader;
	private String downloadDir = DownloadConfig.defaultPath;
	private String uploadDir = HttpConfig.defaultPath;
	
	/**
	 * When false, every URL-building method replaces fileUrl with the port-less address, and the
	 * field keeps that value afterwards.
	 */
	private boolean testUrlEnabled = true;
	
	/**
	 * Whitelists used by filterParams: any key a caller passes that is not listed for the
	 * operation is dropped before the URL is built.
	 */
	private static final String[] uploadBigFileParams = new String[]{"replication", "ttl", "collection", "action", "uid", "id", "fileName", "token"};
	private static final String[] uploadSmallFileParams = new String[]{"replication", "ttl", "uid", "fmt", "collection", "fileName", "token"};
	private static final String[] downloadParams = new String[]{"fid", "token", "uid"};
	private static final String[] mergeFileParams = new String[]{"replication", "ttl", "collection", "uid", "action", "chunkArray", "token"};
	private static final String[] tokenParams = new String[]{"X-Expiration"};
	
	private AudioCoder audioCoder = null;
	
	protected CloudStorage(Context context, String appId){
		this.context = context;
		this.appId = appId;
	}
	
	/**
	 * Only the first call uses its arguments; later calls return the existing instance even if a
	 * different context or app id is given.
	 */
	private static CloudStorage getOrCreate(Context context, String appId){
		if (instance == null)
			instance = new CloudStorage(context, appId);
		return instance;
	}
	
	/**
	 * Synchronized so that two threads racing on first creation cannot each build an instance.
	 */
	public synchronized static CloudStorage createCloudStorage(Context context, String appId){
		return getOrCreate(context, appId);
	}
	
	public static CloudStorage getCloudStorage(){
		return CloudStorage.instance;
	}

	/**
	 * 大文件上传
	 */
	public long uploadBigFile(Map<String, String> confParams, HttpResponseListener listener){		
		
		// An empty map returns 0 without starting a request. The big-file whitelist has no "fmt",
		// so the pcm-to-speex conversion in uploadFile never runs for this path. "fileName" must
		// be supplied, because buildFormFile calls indexOf on it.
		if (confParams.size() == 0)
			return 0;
		confParams = filterParams(confParams, uploadBigFileParams);
		return uploadFile(confParams, listener);
	}

	/**
	 * 小文件上传
	 */
	public long uploadSmallFile(Map<String, String> confParams, HttpResponseListener listener){	
		// "fmt" survives filtering here, so a small upload with fmt "pcm" is encoded to speex
		// before sending.
		if (confParams.size() == 0)
			return 0;
		confParams = filterParams(confParams, uploadSmallFileParams);
		return uploadFile(confParams, listener);
	}
	
	/**
	 * 文件下载 , 已经使用下载框架，不用设置Listener, 可以通过download() 把监听对象进行监听
	 */
	public void download(Map<String, String> confParams, DownloadTaskCallBack callBack) {
		// Each call builds a fresh controller and downloader and replaces the field, so
		// removeDownloadCallback acts on the downloader from the latest download. The callback is
		// bound to the exact URL string built here.
		if (confParams.size() == 0)
			return;
		DownloadController control = DownloadFactory.createController(context);
		downloader = DownloadFactory.createHelper(context, control);

		confParams = filterParams(confParams, downloadParams);
		confParams.put("appid", appId);
		
		if (!testUrlEnabled)  fileUrl = "http://im.cloud.example/rest/v1/file";		
		String urlString = HttpUtil.buildUrl(confParams, fileUrl);
		
		downloader.bindObserver(urlString, callBack);
		Logging.d(TAG, "download filepath is: " + getDownloadPath() );
		downloader.download(3,  "title", "desc", urlString, 	getDownloadPath(), 262153);
		
	}
	
	/**
	 * 文件块合并
	 */
	public long mergeFile(Map<String, String> confParams, HttpResponseListener listener){
		// "chunkArray" must be present after filtering, because mergeChunks calls getBytes on it
		// to form the request body.
		if (confParams.size() == 0)
			return 0;
		confParams = filterParams(confParams, mergeFileParams);
		return mergeChunks(confParams, listener);
	}

	/**
	 * 获取token
	 */
	public long getToken(Map<String, String> params, TokenListener listener){
		// Only "X-Expiration" is forwarded; an empty map returns 0 without contacting the server.
		if (params.size() == 0)
			return 0;
		int timeoutSeconds = 3;
		params = filterParams(params, tokenParams);
		return requestToken(params, timeoutSeconds, listener);
	}
	
	/**
	 * Result mapping: an empty body gives UNKNOWN_ERROR, and a JSON body lacking "token" gives
	 * SERVICE_ERROR, as does unparsable JSON. A token of exactly one space gives UNKNOWN_ERROR,
	 * while transport errors pass their requestStatus straight to onFailure.
	 */
	private long requestToken(Map<String, String> params, int timeoutSeconds, final TokenListener listener){
		HttpTask http = HttpFactory.createTask(timeoutSeconds, null);
		long requestId = http.getRequestId();
		http.setListener(new HttpRequestListener() {			

			@Override
			public void onResult(byte[] responseBody, HttpRequest request) {
				if (listener != null) {
					if (responseBody.length == 0)
						listener.onFailure(ErrorCode.UNKNOWN_ERROR);
					else {
						String response = new String(responseBody);
						Logging.i(TAG, response);
						JSONObject json;
						try {
							json = new JSONObject(response);
							if (json.has("token")) {
								if (json.getString("token").equals(" ")) {
									listener.onFailure(ErrorCode.UNKNOWN_ERROR);
								} else {
									String token = json.getString("token");
									listener.onSuceess(token);
								}
							} else
								listener.onFailure(ErrorCode.SERVICE_ERROR);
						} catch (JSONException e) {
							e.printStackTrace();
							listener.onFailure(ErrorCode.SERVICE_ERROR);
						}
					}
				}
			}

			@Override
			public void onError(int requestStatus, String triggerException, HttpRequest request) {
				if (listener != null)
					listener.onFailure(requestStatus);
			}
		});
		String url = "https://im.cloud.example/v1/rest/getToken.do";
		http.postParams(url, appId, params);
		return requestId;
	}
	
	private long uploadFile(Map<String, String> params, HttpResponseListener listener){
		
		Logging.d(TAG, "params is : " + params.toString());
		
		if (this.audioCoder != null)  this.audioCoder = null;
		// A new coder is taken from AudioCoder.getInstance on every upload; the previous reference
		// is dropped first.
		this.audioCoder =	AudioCoder.getInstance();
		
		HttpTask http = HttpFactory.createTask(3, null);		
		final long requestId = http.getRequestId();

		
		//url callback
		http.setListener(new HttpRequestListener() 
		{
			@Override
			public void onResult(byte[] responseBody, HttpRequest request) 
			{
				if (listener != null) 
				{
					if (responseBody.length == 0) {
						listener.onFailed(requestId, ErrorCode.UNKNOWN_ERROR);
						return;
					}					
					String response = new String(responseBody);
					Logging.i(TAG, response);
					if (isSuccessResponse(response)) {
						ResponseParameters responseParams = new ResponseParameters(response);
						listener.onSuccess(requestId, responseParams);
					} else {
						Logging.i("CloudStorageonResult", "onResult...");
						listener.onFailed(requestId, ErrorCode.SERVICE_ERROR);
					}					
				} // end of if 
				
				
			} // end of onResult
			

			@Override
			public void onError(int requestStatus, String triggerException, HttpRequest request) {
				listener.onFailed(requestId, requestStatus);
			}
		});
		
		// file settings
		final FormFile formFile = buildFormFile(
								params.get("fileName"));
		String fmt = params.get("fmt");
		formFile.setFmt(fmt);
		// Encoding replaces "fmt" with "spx" in both the query parameters and the form file, so
		// the server sees speex, not pcm.
		if ("pcm".equals(fmt)) {
			params.put("fmt", "spx");
			formFile.setFmt("spx");
			byte[] original = formFile.getDefaultValue();
			int length = original.length;
			Logging.d(TAG, "original length is: " + length);
			byte[] formFileData = null;
			try {				
				// Works in 2560-byte pieces. For 6000 bytes, size is 2 and left is 880: pieces 0
				// and 1 are encoded with isLast false, then the 880-byte tail with true. For 5120
				// bytes, left is 0, so piece 1 itself carries isLast true.
				if (length > 2560) {					
					int size = length / 2560;
					int left = 0;
					if (size >= 1)
						left = length - size * 2560;
			
					Logging.d(TAG, "size is: " + size + " ,left is: " + left);
					boolean isLast = false;
					for (int index = 0;index < size ;index ++) {
						if (index < size - 1)
							isLast = false;
						else if (index == size -1) {
							if (left == 0)
								isLast = true;
						}
						byte[] dataItem = FileUtils.copyRange(original, index * 2560, 2560);
						Logging.d(TAG, "dataItem is: " + dataItem.length);
						
						formFileData = FileUtils.concat(formFileData, this.audioCoder.encode(dataItem, 0, dataItem.length, isLast).buffer);
						if (index == size -1) {
							if (left > 0) {
								
								dataItem = FileUtils.copyRange(original, (index+1) * 2560, left);
								formFileData = FileUtils.concat(formFileData, this.audioCoder.encode(dataItem, 0, dataItem.length, true).buffer);
							}
						}
					}
				} else {
					// Data of 2560 bytes or less is encoded in one call marked as the last piece.
					formFileData  = this.audioCoder.encode(original, 0, original.length, true).buffer;
				}
			} catch (Exception e) {
				// Any encoding failure reports UNKNOWN_ERROR through the listener and returns the
				// id without posting anything.
				if (listener != null)
					listener.onFailed(requestId, ErrorCode.UNKNOWN_ERROR);
				return requestId;
			}
			formFile.setSpeexData(formFileData);
			// The ".spx" suffix is appended to the full name, so "a.pcm" becomes "a.pcm.spx".
			formFile.setFileName(toSpxFileName(formFile.getFileName()));
			Logging.d(TAG, "formFile.getFileName() is: " + formFile.getFileName());

		}
		// The app id is added after filtering, so the whitelists never remove it.
		params.put("appid", appId);//add app id
		
		if (!testUrlEnabled)  fileUrl = "http://im.cloud.example/rest/v1/file";
		
		
		String url = HttpUtil.buildUrl(params, fileUrl);

		// The multipart body is assembled from formFile inside read(), when the task asks for it
		// rather than at this call.
		http.postBody(url, new BodyReader() {
			@Override
			public byte[] read() {
				return HttpUtil.buildMultiPartBody(formFile);
			}
		});
			
		return requestId;
		
	}
	
	private long mergeChunks(Map<String, String> params, HttpResponseListener listener){
		HttpTask http = HttpFactory.createTask(3, null);		
		
		final long requestId = http.getRequestId();

		http.setListener(new HttpRequestListener() {
			@Override
			public void onResult(byte[] responseBody, HttpRequest request) {
				if (listener != null) {
					if (responseBody.length == 0) {
						listener.onFailed(requestId, ErrorCode.UNKNOWN_ERROR);
						return;
					}
					String response = new String(responseBody);
					if (isSuccessResponse(response)) {
						ResponseParameters responseParams = new ResponseParameters(response);
						listener.onSuccess(requestId, responseParams);
					} else {
						listener.onFailed(requestId, ErrorCode.SERVICE_ERROR);
					}
				}
			}

			@Override
			public void onError(int requestStatus, String triggerException, HttpRequest request) {
				listener.onFailed(requestId, requestStatus);
			}
		});

		params.put("appid", appId);//add app id
		if (!testUrlEnabled)  fileUrl = "http://im.cloud.example/rest/v1/file";
		String url = HttpUtil.buildUrl(params, fileUrl);
		// The raw bytes of "chunkArray" form the POST body of the merge request.
		http.postBytes(url, params.get("chunkArray").getBytes());
		
		return requestId;
	}
	
	
	/**
	 * The short name is cut at the first dot, so "voice.v1.pcm" gets name "voice" while the path
	 * keeps the full name under uploadDir.
	 */
	private FormFile buildFormFile(String originalFileName){
		// please use file name like xxx.xxx or xxx
		int dotPosition = originalFileName.indexOf(".");
		String fileName = dotPosition == -1? originalFileName : originalFileName.substring(0, dotPosition);
		String filePath = uploadDir + "/" + originalFileName;
		Logging.d(TAG, "getFile: file Path：" + filePath + " Name is: " + originalFileName);
		FormFile formfile = new FormFile();
		formfile.setFileName(originalFileName);
		formfile.setName(fileName);
		formfile.setFilePath(filePath);
        return formfile;
	}
	
	private String toSpxFileName(String oldFileName) {		
		return  oldFileName + "." + "spx";
		
	}
	
	/**
	 * Success means the JSON has all of "Fid", "FileName" and "Size"; their values are not
	 * checked, and text that is not JSON counts as failure.
	 */
	private boolean isSuccessResponse(String response){			
		try{
			JSONObject json = new JSONObject(response);
			if (json.has("Fid") && json.has("FileName") && 
				json.has("Size")){					
				return true;
			}
		} catch(JSONException e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns a new map, so the later put of "appid" never alters the caller's map; listed keys
	 * missing from the input are simply skipped.
	 */
	private static Map<String, String> filterParams(Map<String, String> params, String[] keys){
		Map<String,String> tempMap = new HashMap<String, String>();
		// filter params that are not within key range
		for (int i = 0;i < keys.length; i ++){
			String key = keys[i];
			if (params.containsKey(key)){
				tempMap.put(key, params.get(key));
			}
		}
		return tempMap;
	}
	
	public void removeDownloadCallback(String urlStr){
		// Depends on download having set downloader; urlStr must equal the URL built there.
		downloader.unBindObserver(urlStr);
	}
	
	public String getDownloadUrl(Map<String, String> confParams){
		confParams = filterParams(confParams, downloadParams);
		confParams.put("appid", appId);
		if (!testUrlEnabled)  fileUrl = "http://im.cloud.example/rest/v1/file";
		return HttpUtil.buildUrl(confParams, fileUrl);
	}
	
	
	public void destroy(){
		// Clears only the static reference; the next createCloudStorage builds a new instance with
		// its own arguments.
		instance = null;
	}
	
	public void setDownloadPath(String path){
		this.downloadDir = path;
	}
	
	public void setUploadPath(String path){
		this.uploadDir = path;
	}
	
	public String getBaseDownloadPath() {		
		// Returns the external storage root, independent of the directory set through
		// setDownloadPath.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	public String getDownloadPath() {
		return downloadDir;
	}


	
	public void setIsTestUrlString(boolean isTest) {
		// Passing false makes later URL builds switch fileUrl to the port-less address for good.
		this.testUrlEnabled = isTest;
	}
	
}
