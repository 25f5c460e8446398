/*
 * Holds a group notice naming the member who left, read from and written back to the exitMember
 * key on top of the fields GroupMsgContent handles.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupExitMsg extends GroupMsgContent {
    private String exitMember;
    public void setExitMember(String exitMember){this.exitMember = exitMember;}
    public GroupExitMsg(JSONObject json){
        super(json);
        this.setExitMember(json.optString("exitMember"));
    }

    @Override
    public String local2String() {
        String str_json = null;
        try{
            // Reparses the parent's JSON text and adds exitMember; on a JSONException the stack
            // trace is printed and null is returned.
            JSONObject jsonObject = new JSONObject(super.local2String());
            jsonObject.put("exitMember",this.exitMember);
            str_json = jsonObject.toString();
        }catch (JSONException e){
            e.printStackTrace();
        }

        return str_json;
    }
    public String getExitMember(){return this.exitMember;}
}
