/*
 * Obtains a device id and session id from a token server. It gathers device parameters, signs them
 * with an MD5 over the method, host, path, sorted key=value pairs and a salt, and posts the JSON.
 * On success the ids are stored in SessionManager. requestToken is the entry point: it refuses
 * while the requesting flag is set or when no app id is known, and otherwise runs the request on
 * the calling thread. A failed post is retried once against the host's resolved IP before the
 * TokenCallback hears of the failure.
 */
package com.iflytek.cloud.im.core.service;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.core.environment.DeviceEnvironment;
import com.iflytek.cloud.im.core.exception.HttpException;
import com.iflytek.cloud.im.core.util.http.HttpClientUtil;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.core.util.PreferenceStore;
import com.iflytek.cloud.im.core.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

class TokenManager {
	private final String tag = "TokenManager";
	/**
	 * Appended to the end of the string that signUrl hashes.
	 */
	private final String signSalt = "<SIGN_SALT>";
	
	private volatile boolean requesting;
	private PreferenceStore preferences;

	private String url;
	private String appId;
	/**
	 * Replaced on every requestToken call, even one that is then refused.
	 */
	private TokenCallback callback;

	private Context context;
	private DeviceEnvironment deviceInfo;

	public interface TokenCallback {
		void onTokenSuccess(String did, String sid);

		void onTokenFailure();
	}

	// =================== function ==========================

	public TokenManager(Context context, String url) {

		this.context = context;
		this.url = url;
		this.deviceInfo = DeviceEnvironment.getInstance();
		if (deviceInfo == null)
			deviceInfo = DeviceEnvironment.getInstance(context);
		this.preferences = PreferenceStore.getInstance();
		this.requesting = false;

		// Starts from the id held by SessionManager; updateAppId may replace it per request.
		appId = SessionManager.getAppId();

	}

	private JSONObject buildParams(String appid) {
		JSONObject jobj = null;

		try {
			jobj = new JSONObject();
			jobj.putOpt("appid", appid);
			String imei = deviceInfo.getDeviceId();
			// The imei falls back from device id to MAC address to model plus current time. The
			// last form therefore differs on every call.
			if (TextUtils.isEmpty(imei)) {
				imei = deviceInfo.getMacAddress();
				if (TextUtils.isEmpty(imei)) {
					imei = Build.MODEL + System.currentTimeMillis();
				}
			}
			jobj.putOpt("imei", imei);
			jobj.putOpt("imsi", deviceInfo.getSubscriberId());
			jobj.putOpt("os.system", "android");
			jobj.putOpt("os.release", deviceInfo.getOsVersion());
			jobj.putOpt("os.manufact", deviceInfo.getManufacturer());
			jobj.putOpt("os.modle", deviceInfo.getModel());
			jobj.putOpt("os.resolution", deviceInfo.getScreenResolution());
			jobj.putOpt("net.type", deviceInfo.getNetworkType());
			jobj.putOpt("cmd", "login");
		} catch (Exception e) {
			e.printStackTrace();
			LogDebug.e(tag, "packParam error");
		}
		return jobj;
	}

	/**
	 * Joins the sorted keys as key=value with no separator, e.g. {b:2, a:1} gives "a=1b=2". putOpt
	 * skips null values, so absent device fields are missing from the signed string too.
	 */
	private String joinParams(JSONObject params) {
		if (params == null) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		Iterator<String> iterator = params.keys();

		List<String> keys = new ArrayList<String>();
		while (iterator.hasNext()) {
			keys.add(iterator.next());
		}

		Collections.sort(keys);

		for (String key : keys) {
			String value = params.optString(key);
			buffer.append(key).append("=").append(value);
		}
		return buffer.toString();
	}

	public boolean hasToken() {
		String did = SessionManager.getDid();
		return !TextUtils.isEmpty(did);
	}

	public synchronized int requestToken(String appId, TokenCallback callback) {
		LogDebug.id(tag, "requestToken |  url = " + url);

		// The callback is stored before the busy check, so even a refused call replaces the
		// listener for the request already running.
		this.callback = callback;

		if (requesting) {
			LogDebug.d(tag, "requestToken | it is in do requesting ---> work");
			return -1;
		}

		updateAppId(appId);

		// Returns -2 when neither the argument nor the stored value supplies an app id.
		if (StringUtil.isEmpty(this.appId)) {
			LogDebug.e(tag, "requestToken | appId is empty");
			return -2;
		}

		return doRequest();
	}

	private int doRequest() {
		int error = -1;
		String content = "";

		JSONObject params = buildParams(appId);
		content = signParams(params);

		LogDebug.d(tag, "requestToken | content sign = " + content);

		try {

			// Empty content means signing failed; this is reported as failure -1 without any
			// network call.
			if (StringUtil.isEmpty(content)) {
				callback.onTokenFailure();
				return -1;
			}

			String response = HttpClientUtil.post(url, content);

			error = parseResponse(response);
			// On failure the host is replaced by its resolved IP and posted once more. The IP url
			// is kept for later requests. The callback hears of a failure only after that retry.
			if (error != 0) {
				// retry once against the resolved IP address of the host
				String ip = resolveUrl(url);

				if (!TextUtils.isEmpty(ip)) {
					url = ip;
					// The retry posts the same content, so its signature still covers the original
					// host name.
					response = HttpClientUtil.post(url, content);
					error = parseResponse(response);
				}
			}
			if (error != 0 && null != callback) {
				callback.onTokenFailure();
			}

		} catch (HttpException e) {
			LogDebug.e(tag, "", e);
			callback.onTokenFailure();
			return -1;
		}
		return error;
	}

	private String signUrl(String args) throws URISyntaxException {
		// The signature reads the current url field, e.g. a url with host h and path /p/t hashes
		// "POST" + "h" + "/p/t" + args + salt.
		URI uri = new URI(url);
		String signContent = "POST" + uri.getHost() + uri.getPath() + args
				+ signSalt;

		return StringUtil.MD5(signContent);
	}

	private String signParams(JSONObject params) {
		String content = "";
		try {
			String sign = signUrl(joinParams(params));
			// The sign is added only after joining, so it is not part of the string it signs.
			params.putOpt("sign", sign);
			content = params.toString();
		} catch (Exception e) {
			LogDebug.d(tag, "encrypt error", e);
		}
		return content;
	}

	private void updateAppId(String appId) {
		LogDebug.d(tag, "appid is:" + appId + " & lastappid is:" + this.appId);
		// Only a non-empty id that differs from the current one replaces it and is written back to
		// SessionManager.
		if (!StringUtil.isEmpty(appId) && !StringUtil.equals(this.appId, appId)) {
			SessionManager.setAppId(appId);
			this.appId = appId;
		}
	}

	/**
	 * Returns 0 on success, -1 for an empty response, -2 for a non-zero ret and -3 for an
	 * unreadable response. The callback is notified only on success; doRequest reports failures.
	 */
	private int parseResponse(String response) {
		LogDebug.id(tag, "parserReponse | response = " + response);

		if (TextUtils.isEmpty(response))
			return -1;

		try {

			JSONObject jobj = new JSONObject(response);

			int ret = jobj.optInt("ret");

			if (ret != IMClientError.SERVER_SUCCESS) {
				return -2;
			}

			String did = jobj.optString("did");
			String sid = jobj.optString("sid");

			// The ids are stored only when did is non-empty, yet the success callback below still
			// fires with whatever was received.
			if (!TextUtils.isEmpty(did)) {
				SessionManager.setDid(did);
				SessionManager.setSid(sid);
			}

			// An exception thrown by the success callback is caught below and turned into -3,
			// which makes doRequest retry and then report failure.
			if (null != callback) {
				callback.onTokenSuccess(did, sid);
			}

		} catch (Exception e) {
			LogDebug.e(tag, "", e);
			return -3;
		}
		return 0;
	}

	public String getDid() {
		return SessionManager.getDid();
	}

	public String getSid() {
		return SessionManager.getSid();
	}

	/**
	 * Resolves the host while holding this object's lock, the same lock requestToken uses. It
	 * returns the url with every occurrence of the host text replaced by the IP, or an empty
	 * string when either the host or the IP is blank.
	 */
	public String resolveUrl(String url) {

		String ip = "";
		String host = HttpClientUtil.extractHost(url);

		synchronized (this) {
			try {
				ip = HttpClientUtil.resolveHost(host);
			} catch (IllegalStateException e) {
				LogDebug.w(tag, "getIP failed," + e);
				ip = "";
			}
		}

		if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(host)) {
			return url.replace(host, ip);
		} else {
			return "";
		}
	}
}
