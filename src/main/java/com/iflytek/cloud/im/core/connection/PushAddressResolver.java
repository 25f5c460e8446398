/*
 * Looks up the push server address over HTTP and keeps it both in memory and in PreferenceStore.
 * The constructor loads the last cached ip and port, so getIp and getPort return them before any
 * fetch. fetchAddress requests the configured url, and parseResponse reads an "addr" field of the
 * form host:port from the JSON body, overwriting the fields and the cache on success. Results are
 * integer codes: 0 for success, -1 for a failed request or empty response, -2 for a missing addr,
 * -3 for a wrong shape, and -4 for a JSON or number parse error.
 */
package com.iflytek.cloud.im.core.connection;

import android.text.TextUtils;

import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.core.util.PreferenceStore;
import com.iflytek.cloud.im.core.util.http.HttpClientUtil;

import org.json.JSONObject;

/**
 *  获取推送服务器IP及port信息
 */
public class PushAddressResolver {

//  LOGGER的tag
    private final String TAG = "PayloadManager";

//  获取推送信息服务器地址
    private String url;

//  推送服务器IP地址：port
    private String ip;
    private int port;

    private long lastUpdated;
    private final String addressKey = "addr";

//  本地缓存
    private PreferenceStore preferences;

    public PushAddressResolver(String url)
    {
        this.url = url;
        LogDebug.id(TAG, "PayloadManager | url = "+url);
        this.preferences = PreferenceStore.getInstance();

        loadCachedAddress();
    }

    /**
     * 加载缓存的IP信息
     */
    private void loadCachedAddress()
    {
        ip = this.preferences.getString("com.iflytek.cloud.im.ip", "");
        // -1 marks that no port has been cached yet; the ip then defaults to an empty string.
        port = this.preferences.getInt("com.iflytek.cloud.im.port", -1);
    }

    /**
     * 获取推送服务器IP及Port
     *
     * @return  0获取ip成功， < 0失败
     */
    public int fetchAddress()
    {
        int ret = 0;

        try {
            // A failed HTTP request ends in the catch below with -1, the same code as an empty
            // response.
            String response = HttpClientUtil.request(url, null);
            ret = parseResponse(response);
        }
        catch (Exception ex)
        {
            LogDebug.e(TAG, "", ex);

            ret = -1;
        }

        return ret;
    }

    /**
     * 解析获取的推送服务器IP及Port信息
     *
     * @param p_response
     */
    private int parseResponse(String p_response)
    {
        if(TextUtils.isEmpty(p_response))
        {
//          响应为空
            return -1;
        }

        try
        {
            JSONObject json = new JSONObject(p_response);
            // optString returns an empty string when the key is absent, which leads to -2.
            String address = json.optString(this.addressKey);

            if(!TextUtils.isEmpty(address))
            {
                // For "host:8080" the split gives ["host", "8080"]; an IPv6 literal or a value
                // with a second colon gives more than two parts and returns -3.
                String[] addressStrings = address.split(":");

                if (addressStrings != null && 2 == addressStrings.length) {

                    this.ip = addressStrings[0];
                    // For "host:abc", valueOf throws and the method returns -4, but ip has already
                    // been set to "host" while port and the cache keep their old values.
                    this.port = Integer.valueOf(addressStrings[1]);

                    LogDebug.id(TAG, "[parserReponse] ip is:" + this.ip);

//                  加入ip and port
                    PreferenceStore.getInstance().putString("com.iflytek.cloud.im.ip", this.ip);
                    // The cache is updated only after both parts have parsed, so a later
                    // constructor loads this pair.
                    PreferenceStore.getInstance().putInt("com.iflytek.cloud.im.port", this.port);

                    this.lastUpdated = System.currentTimeMillis();
                }
                else {
//              解析失败
                return -3;
                }

            }
            else {
                //  获取address失败
                return -2;
            }
        }
        catch (Exception ex)
        {
            LogDebug.e(TAG, "", ex);

            return -4;
        }

        return 0;
    }

    public String getIp()
    {
        return ip;
    }

    public int getPort()
    {
        return port;
    }
}
