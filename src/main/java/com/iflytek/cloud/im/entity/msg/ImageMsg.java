/*
 * Image attachment that adds caption text, read from and written to the "text" key. Missing text
 * becomes "".
 */
package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageMsg extends AttachmentMsg {
    public ImageMsg(JSONObject src) throws JSONException {
        super(src);
        text = src.optString("text");
    }

    private String text;
    @Override
    protected void processExtend(JSONObject json) throws JSONException {
        json.put("text", getText());
    }

    public String getText() {
        return text;
    }

}
