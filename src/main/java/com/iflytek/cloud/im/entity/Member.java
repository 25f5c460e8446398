/*
 * Holds a member's uid, stream address and state, which are set through setters and read back only
 * as a JSON object built by entity2Json.
 */
package com.iflytek.cloud.im.entity;

import com.iflytek.cloud.im.core.util.LogDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class Member {
    private final String tag = "Member";
    private String uid;
    private String rtmpAddr;
    private int state;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setRtmpAddr(String rtmpAddr) {
        this.rtmpAddr = rtmpAddr;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Builds a fresh object on each call with the keys uid, rtmpAddr and state. On a JSONException
     * it logs and returns null, so callers must check the result.
     */
    public JSONObject entity2Json() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("rtmpAddr", rtmpAddr);
            json.put("state", state);
        } catch (JSONException e) {
            json = null;
            LogDebug.e(tag, "compose json failed,so return null");
        }
        return json;
    }
}
