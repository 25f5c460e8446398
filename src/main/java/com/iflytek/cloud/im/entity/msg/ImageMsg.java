package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageMsg extends AttachmentMsg {
    public ImageMsg(JSONObject src) throws JSONException {
        super(src);
        // Text is "" when absent.
        text = src.optString("text");
    }

    private String text;
    @Override
    protected void processExtend(JSONObject json) throws JSONException {
        // put replaces an existing key, so running this twice still leaves one "text" entry.
        json.put("text", getText());
    }

    @Override
    public JSONObject generateFormatMsgContent() throws JSONException {
        JSONObject json = super.generateFormatMsgContent();
        this.processExtend(json);
        return json;
    }

    public String getText() {
        return text;
    }

}
