/*
 * Holds an integer verifyType for a group invite verification reply, read from JSON after the
 * parent's fields and written back under the same key.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupOperInviteVerifyRespMsg extends GroupMsgContent {
    private int verifyType;
    public void setVerifyType(int verifyType){this.verifyType = verifyType;}

    public GroupOperInviteVerifyRespMsg(JSONObject json){
        super(json);
        // A missing or non-numeric verifyType becomes 0.
        this.setVerifyType(json.optInt("verifyType"));
    }

    @Override
    public String local2String() {
        String str_json = null;
        try{
            JSONObject jsonObject = new JSONObject(super.local2String());
            // Ints are stored as numbers, e.g. verifyType 2 serialises as "verifyType":2.
            jsonObject.put("verifyType",this.verifyType);
            str_json = jsonObject.toString();
        }catch (JSONException e){
            e.printStackTrace();
        }

        return str_json;
    }
    public int getVerifyType(){return this.verifyType;}
}
