/*
 * Audio attachment that adds a duration, read from and written to the "dur" key. A missing key
 * gives a duration of 0.
 */
package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioMsg extends AttachmentMsg {
    public AudioMsg(JSONObject src) throws JSONException {
        super(src);
        duration = src.optInt("dur");
    }

    private int duration;
    @Override
    protected void processExtend(JSONObject json) throws JSONException {
        json.put("dur", getDuration());
    }

    public int getDuration() {
        return duration;
    }
}
