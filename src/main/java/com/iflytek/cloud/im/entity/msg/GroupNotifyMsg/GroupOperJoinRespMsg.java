/*
 * Holds the reply to a join request: an identifier string and an integer oper, both taken from
 * JSON after the parent's fields and appended again in local2String.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupOperJoinRespMsg extends GroupMsgContent {
    private String identifier;
    private int oper;
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setOper(int oper) {
        this.oper = oper;
    }

    public GroupOperJoinRespMsg(JSONObject json){
        super(json);
        this.setIdentifier(json.optString("identifier"));
        // oper is 0 when the key is missing.
        this.setOper(json.optInt("oper"));
    }

    @Override
    public String local2String() {
        String str_json = null;
        try{
            JSONObject jsonObject = new JSONObject(super.local2String());
            jsonObject.put("identifier",this.identifier);
            jsonObject.put("oper", this.oper);
            str_json = jsonObject.toString();
        }catch (JSONException e){
            e.printStackTrace();
        }

        return str_json;
    }
    /**
     * Returns the identifier field, the value read from the identifier key.
     */
    public String getApplicant(){return this.identifier;}
    public int getOper(){return this.oper;}
}
