package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点对点音视频通道邀请消息
 */

public  class AVControlInviteRequestMsg extends AVControlMessageContent{

    private String memberList;

    public AVControlInviteRequestMsg(JSONObject src) throws JSONException {
        super(src);
        // The member list is kept as its JSON text, whether it is an object, an array or a value.
        if (src.has("memberList"))
            memberList = src.optString("memberList");
    }
}
