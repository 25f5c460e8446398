package com.iflytek.util.data;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.util.io.FileUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json工具类
 */
public final class JsonUtils {

	private JsonUtils() {

	}

	/**
	 * value 不能为空
	 * @param jsonKey key 不能为空
	 * @param obj 值
	 * @return JSONOcbject for value only
	 */
	public static JSONObject putValueToJson(String jsonKey, Object obj) {
		return putValueToJson(null, jsonKey, obj);
	}

	/**
	 * value 不能为空
	 * @param srcJson 原始json
	 * @param jsonKey key
	 * @param obj value
	 * @return
	 */
	public static JSONObject putValueToJson(JSONObject srcJson, String jsonKey,
			Object obj) {
		
		// With an empty key or a null value the source is returned unchanged, which may be null.
		if (!TextUtils.isEmpty(jsonKey) && obj != null) {
			if (srcJson == null) {
				srcJson = new JSONObject();
			}
			try {
				srcJson.put(jsonKey, obj);
			} catch (JSONException e) {}
		}
		return srcJson;
	}
	
	/**
	 * 列表中的值不能有空值。 
	 * @param jsonKey
	 * @param valueList
	 * @return
	 */
	public static JSONObject putArrayValueToJson(String jsonKey,
			List<Object> valueList) {
		return putArrayValueToJson(null, jsonKey, valueList);
	}
	
	/**
	 * 列表中的值不能有空值。
	 * @param srcJson 原始Json 值
	 * @param jsonKey Key
	 * @param valueList 值列表
	 * @return
	 */
	public static JSONObject putArrayValueToJson(JSONObject srcJson,
			String jsonKey, List<Object> valueList) {
		if (!TextUtils.isEmpty(jsonKey) && valueList != null) {
			if (srcJson == null) {
				srcJson = new JSONObject();
			}
			// The list is wrapped as a JSONArray. Per the doc comment, its elements must not be
			// null.
			final JSONArray valuesArray = new JSONArray(valueList);
			try {
				srcJson.put(jsonKey, valuesArray);
			} catch (JSONException e) {
			}
		}
		return srcJson;
	}
	
	/**
	 * @param valueMap key != null value != null
	 * @return
	 */
	public static JSONObject putMapValueToJson(Map<String,String> valueMap) {
		return putMapValueToJson(null,valueMap);
	}
	
	/**
	 * key, value不能为空，否则加入不到Json中。<br>
	 * @param json 原始json
	 * @param valueMap Map
	 * @return
	 */
	public static JSONObject putMapValueToJson(JSONObject json,Map<String,String> valueMap) {
		Set<Map.Entry<String, String>> valuesEntrySet;
		// An empty or null map returns the input json, which may be null, rather than a new
		// object.
		if (valueMap == null || valueMap.isEmpty()) {
			return json;
		}
		if (json == null) {
			json = new JSONObject();			
		}
		// 循环设置值
		valuesEntrySet = valueMap.entrySet();
		for (Map.Entry<String, String> item : valuesEntrySet) {
			try {
				// A null key throws JSONException and that entry is skipped. A null value removes
				// any existing key.
				json.put(item.getKey(), item.getValue());
			} catch (JSONException e) {
			}
		}
		return json;
	}
	
	/**
	 * @param srcResult Json字符串
	 * @return 不为空，则表明成功； null 则一定出错
	 */
	public static JSONObject getJsonObjectFromString(String srcResult) {
		JSONObject jsonObject = null;
		try {
			// Null or malformed input yields null, because JSONObject(String) throws JSONException
			// for both.
			jsonObject = new JSONObject(srcResult);
		} catch (JSONException e) {
		}
		return jsonObject;
	}

	/**
	 * @param fileName file name in assets
	 * @param context
	 * @return
	 */
	public static JSONObject getJsonObjectFromAssetsFile(String fileName,
			Context context) {
		return getJsonObjectFromFile(fileName, true, context);
	}

	/**
	 * @param localPath local file path
	 * @return
	 */
	public static JSONObject getJsonObjectFromFile(String localPath) {
		return getJsonObjectFromFile(localPath, false, null);
	}

	/**
	 * get json object from asset or local file
	 * 
	 * @param path
	 * @param isAssertFile
	 * @param context
	 * @return
	 */
	public static JSONObject getJsonObjectFromFile(String path, boolean isAssertFile,
			Context context) {
		String ret = null;
		if (isAssertFile) {
			// Reading an asset needs a non-null context. Local-file reads pass null.
			ret = FileUtils.readAsset(context, path);
		} else {
			ret = FileUtils.readTextAt(path);
		}
		if (null == ret) {
			return null;
		} else {
			return getJsonObjectFromString(ret);
		}
	}
}
