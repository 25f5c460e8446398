/*
 * Holds a join request notice naming the applicant, read from the applicant key and written back
 * after the fields GroupMsgContent serialises.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupOperJoinMsg extends GroupMsgContent {
    private String applicant;
    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    public GroupOperJoinMsg(JSONObject json){
        super(json);
        this.setApplicant(json.optString("applicant"));
    }

    @Override
    public String local2String() {
        String str_json = null;
        try{
            JSONObject jsonObject = new JSONObject(super.local2String());
            // Keys here match the constructor's, so parsing the returned string into a JSONObject
            // and passing it to the constructor restores the applicant.
            jsonObject.put("applicant",this.applicant);
            str_json = jsonObject.toString();
        }catch (JSONException e){
            e.printStackTrace();
        }

        return str_json;
    }
    public String getApplicant(){return this.applicant;}
}
