/*
 * Holds a group response with an integer oper and a message text; the text lives in gMsg but is
 * read from and written to the JSON key msg.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupRspMsg extends GroupMsgContent {
    private int oper;
    private String gMsg;

    public int getOper() {
        return oper;
    }

    public String getgMsg() {
        return gMsg;
    }

    public void setOper(int oper) {
        this.oper = oper;
    }

    public void setgMsg(String gMsg) {
        this.gMsg = gMsg;
    }
    public GroupRspMsg (JSONObject jsonObject){
        super(jsonObject);
        this.oper = jsonObject.optInt("oper");
        // For input {"gid":"g1","msg":"ok"} this gives gMsg "ok" and oper 0, since oper is absent.
        this.gMsg = jsonObject.optString("msg");
    }

    @Override
    public String local2String() {
        String str_json = null;
        try {
            JSONObject jsonObject = new JSONObject(super.local2String());
            jsonObject.put("oper",this.oper);
            jsonObject.put("msg",this.gMsg);

            str_json= jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str_json ;
    }
}
