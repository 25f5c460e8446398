/*
 * Holds a group invitation notice with the inviter's value, read from and written to the inviter
 * key after the fields handled by GroupMsgContent.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupOperInviteMsg extends GroupMsgContent {
    private String inviter;
    public void setInviter(String inviter) {
        this.inviter = inviter;
    }

    public GroupOperInviteMsg(JSONObject json){
        super(json);
        // optString turns a missing inviter into an empty string.
        this.setInviter(json.optString("inviter"));
    }

    @Override
    public String local2String() {
        String str_json = null;
        try{
            // Reparses the parent's output and returns null if a JSONException occurs.
            JSONObject jsonObject = new JSONObject(super.local2String());
            jsonObject.put("inviter",this.inviter);
            str_json = jsonObject.toString();
        }catch (JSONException e){
            e.printStackTrace();
        }

        return str_json;
    }
    public String getInviter(){return this.inviter;}
}
