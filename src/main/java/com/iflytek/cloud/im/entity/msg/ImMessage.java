/*
 * Envelope for messages exchanged with the service, holding version, service type, command, app
 * id, device type and a content payload kept as JSON text. format2Json and json2String build the
 * outgoing object, parseJson fills the fields from an incoming one, and Json2Content turns a
 * content object into a typed MessageContent according to the service type.
 */
package com.iflytek.cloud.im.entity.msg;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImMessage implements Serializable {

    private String version;
    private int serviceType;//服务ID
    private int cmd;//消息的命令字
    private String appid;
    /**
     * Expected to hold JSON object text, because format2Json parses it back into an object.
     */
    private String content;//消息的具体内容
    private int deviceType;

    public ImMessage() {

    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getDeviceType() {
        return this.deviceType;
    }

    public String getAppid() {
        return appid;
    }

    public int getCmd() {
        return cmd;
    }

    public String getContent() {
        return content;
    }

    public int getServiceType() {
        return serviceType;
    }

    public String getVersion() {
        return version;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public JSONObject format2Json() {
        JSONObject json = new JSONObject();
        // A JSONException, for example from content that is not object text, is only printed. The
        // returned object then holds only the keys put before the failure.
        try {
            json.put("version", getVersion());
            json.put("serviceType", getServiceType());
            json.put("cmd", getCmd());
            json.put("appid", getAppid());
            json.put("content", new JSONObject(getContent()));
            json.put("deviceType", getDeviceType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String json2String() throws JSONException {
        return format2Json().toString();
    }

    public void parseJson(JSONObject json) throws JSONException {
        setAppid(json.optString("appid"));
        setCmd(json.optInt("cmd"));
        setServiceType(json.optInt("serviceType"));
        setVersion(json.optString("version"));
        setDeviceType(json.optInt("deviceType"));
        // content is expected to be a JSON object when present. When the key is absent, the field
        // keeps whatever value it already had.
        if (json.has("content"))
            setContent(json.optJSONObject("content").toString());
    }

    /**
     * Only service types 2, 3 and 4 produce a message, an ACKMsg parsed from json. For example,
     * serviceType 3 returns an ACKMsg, which requires a status key. Every other type, including 1,
     * returns null.
     */
    public MessageContent Json2Content(JSONObject json, int serviceType) throws JSONException {
        MessageContent content = null;
        switch (serviceType) {
            case 1:
                json.optInt("msgType");
                break;
            //服务类型 2~4 解析为回执消息
            case 2:
            case 3:
            case 4:
                content = new ACKMsg(json);
                break;
            default:
                break;

        }
        return content;
    }

}
