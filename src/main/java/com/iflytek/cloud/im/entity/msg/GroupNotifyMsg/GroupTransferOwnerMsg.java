/*
 * Holds an ownership transfer notice recording the previous owner, read from the oldOwner key
 * after the parent's fields and appended to the parent's JSON by local2String.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupTransferOwnerMsg extends GroupMsgContent {

    private String oldOwner;

    public void setOldOwner(String oldOwner) {
        this.oldOwner = oldOwner;
    }

    public GroupTransferOwnerMsg(JSONObject jsonObject) {
        super(jsonObject);
        // Set directly rather than through the setter; an absent key yields an empty string.
        this.oldOwner = jsonObject.optString("oldOwner");
    }

    @Override
    public String local2String() {
        String str_json = null;
        try{
            JSONObject jsonObject = new JSONObject(super.local2String());
            jsonObject.put("oldOwner",this.oldOwner);
            str_json = jsonObject.toString();
        }catch (JSONException e){
            e.printStackTrace();
        }

        return str_json;
    }

    public String getOldOwner() {
        return oldOwner;
    }
}
