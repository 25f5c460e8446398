/*
 * Holds a group notice that carries an operator in addition to the group id kept by
 * GroupMsgContent; the constructor reads it from JSON and local2String writes it back under the
 * same key.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupAppointMgrMsg extends GroupMsgContent {
    private String operator;
    public void setOperator(String operator){this.operator = operator;}
    public GroupAppointMgrMsg(JSONObject json){
        super(json);
        // A missing key yields an empty string, not null.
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
            e.printStackTrace();
        }

        return str_json;
    }
    public String getOperator(){
        return this.operator;
    }
}
