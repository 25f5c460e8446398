/*
 * Audio/video channel switch message. type is taken from the "type" key when present and otherwise
 * remains 0.
 */
package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点对点音视频通道切换消息
 *
 */

public class AVControlSwitchMsg extends AVControlMessageContent {
    private int type;

    public AVControlSwitchMsg(JSONObject src) throws JSONException {
        super(src);
        if (src.has("type"))
            type = src.optInt("type");
    }
}
