/*
 * Reply to an audio/video invitation. oper is read from JSON when present and otherwise stays 0.
 */
package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 反馈邀请的消息
 *
 */

public class AVControlInviteFeedBackMsg extends AVControlMessageContent {

    private int oper;

    public AVControlInviteFeedBackMsg(JSONObject src) throws JSONException {
        super(src);
        if (src.has("oper"))
            oper = src.optInt("oper");
    }
}
