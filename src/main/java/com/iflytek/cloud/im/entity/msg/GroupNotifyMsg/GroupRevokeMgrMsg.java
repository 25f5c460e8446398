/*
 * Holds a notice revoking a manager role, carrying the operator from the operator key and
 * appending it to the parent's JSON in local2String.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupRevokeMgrMsg extends GroupMsgContent {
    private String operator;
    public void setOperator(String operator){this.operator = operator;}
    public GroupRevokeMgrMsg(JSONObject json){
        super(json);
        // Runs after super(json), so the group id is already set when the operator is read.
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
