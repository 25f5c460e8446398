/*
 * Holds a verification notice with both inviter and invitee, read from keys of the same names
 * after GroupMsgContent's fields and written back in that order by local2String.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupOperVerifyMsg extends GroupMsgContent {
    private String invitee;
    private String inviter;
    public void setInvitee(String invitee) {
        this.invitee = invitee;
    }

    public void setInviter(String inviter) {
        this.inviter = inviter;
    }

    public GroupOperVerifyMsg(JSONObject json){
        super(json);
        this.setInviter(json.optString("inviter"));
        // Missing keys leave empty strings in both fields.
        this.setInvitee(json.optString("invitee"));
    }

    @Override
    public String local2String() {
        // Stays null if building the JSON throws a JSONException, and that null is what the caller
        // receives.
        String str_json = null;
        try{
            JSONObject jsonObject = new JSONObject(super.local2String());
            jsonObject.put("inviter",this.inviter);
            jsonObject.put("invitee",this.invitee);
            str_json = jsonObject.toString();
        }catch (JSONException e){
            e.printStackTrace();
        }

        return str_json;
    }
    public String getInvitee(){return this.invitee;}
    public String getInviter(){return this.inviter;}
}
