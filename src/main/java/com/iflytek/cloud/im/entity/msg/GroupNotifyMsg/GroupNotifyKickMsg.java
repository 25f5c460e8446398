/*
 * Holds a removal notice naming who did the kicking and who was kicked; the constructor assigns
 * the fields directly from the kicker and kicked keys, and local2String appends them to the
 * parent's JSON.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupNotifyKickMsg extends GroupMsgContent {
    private String kicker;
    private String kicked;

    public void setKicked(String kicked) {
        this.kicked = kicked;
    }

    public void setKicker(String kicker) {
        this.kicker = kicker;
    }


    public GroupNotifyKickMsg(JSONObject jsonObject) {
        super(jsonObject);
        this.kicker =  jsonObject.optString("kicker");
        this.kicked = jsonObject.optString("kicked");
    }

    @Override
    public String local2String() {
        String str_json = null;
        try{
            JSONObject jsonObject = new JSONObject(super.local2String());
            jsonObject.put("kicker",this.kicker);
            jsonObject.put("kicked",this.kicked);
            str_json = jsonObject.toString();
        }catch (JSONException e){
            // On a JSONException the trace is printed and the method returns null instead of a
            // partial string.
            e.printStackTrace();
        }

        return str_json;
    }

    public String getKicker() {
        return kicker;
    }

    public String getKicked() {
        return kicked;
    }
}
