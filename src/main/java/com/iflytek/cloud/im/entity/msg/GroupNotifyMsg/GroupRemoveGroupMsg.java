/*
 * Holds a notice that a group was removed, with the operator read from and written back to the
 * operator key on top of GroupMsgContent's fields.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupRemoveGroupMsg extends GroupMsgContent {
    private String operator;
    public void setOperator(String operator){this.operator = operator;}
    public GroupRemoveGroupMsg(JSONObject json){
        super(json);
        // An absent operator key gives an empty string.
        this.setOperator(json.optString("operator"));
    }

    @Override
    public String local2String() {
        String str_json = null;
        try{
            JSONObject jsonObject = new JSONObject(super.local2String());
            jsonObject.put("operator",this.operator);
            str_json = jsonObject.toString();
        }catch (JSONException e){
            // The error is only printed; the method then returns null.
            e.printStackTrace();
        }

        return str_json;
    }
    public String getOperator(){
        return this.operator;
    }
}
