/*
 * Base for peer-to-peer audio/video control messages. It adds a session id to MessageContent,
 * which the constructor reads from "sessionID" when that key is present; otherwise the id stays
 * null.
 */
package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点对点音视频消息基类
 *
 */

public class AVControlMessageContent extends MessageContent {
    private String sessionID;

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getSessionID() {
        return this.sessionID;
    }

    public AVControlMessageContent(JSONObject src) throws JSONException {
        super(src);
        if (src.has("sessionID")) {
            setSessionID(src.optString("sessionID"));
        }
    }
}
