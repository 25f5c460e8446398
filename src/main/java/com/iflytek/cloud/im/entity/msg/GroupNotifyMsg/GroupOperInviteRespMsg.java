/*
 * Holds the reply to a group invitation: the invitee and an integer oper code, both read in the
 * constructor and appended to the parent's JSON in local2String.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupOperInviteRespMsg extends GroupMsgContent {
    private String invitee;
    private int oper;
    public void setInvitee(String invitee) {
        this.invitee = invitee;
    }

    public void setOper(int oper) {
        this.oper = oper;
    }

    public GroupOperInviteRespMsg(JSONObject json){
        super(json);
        this.setInvitee(json.optString("invitee"));
        // oper defaults to 0 when the key is absent, so a 0 cannot be told apart from a missing
        // value.
        this.setOper(json.optInt("oper"));
    }

    @Override
    public String local2String() {
        String str_json = null;
        try{
            JSONObject jsonObject = new JSONObject(super.local2String());
            jsonObject.put("invitee",this.invitee);
            jsonObject.put("oper", this.oper);
            str_json = jsonObject.toString();
        }catch (JSONException e){
            e.printStackTrace();
        }

        return str_json;
    }

    public String getInvitee(){return this.invitee;}
    public int getOper(){return this.oper;}
}
