/*
 * Holds a manager-change notice with the affected member and an integer type; both come from JSON
 * and are appended to the parent's serialised form.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupOpMgrMsg extends GroupMsgContent {
    /**
     * No setter exists, so it is fixed at construction; optInt gives 0 when the key is missing or
     * not convertible to a number.
     */
    private int type;
    private String modifyManager;

    public String getModifyManager() {
        return modifyManager;
    }

    public int getType() {
        return type;
    }

    public void setModifyManager(String modifyManager) {
        this.modifyManager = modifyManager;
    }

    public GroupOpMgrMsg(JSONObject jsonObject) {
        super(jsonObject);
        this.modifyManager = jsonObject.optString("modifyManager");
        this.type = jsonObject.optInt("type");
    }

    @Override
    public String local2String() {
        String str_json = null;
        try{
            JSONObject jsonObject = new JSONObject(super.local2String());
            jsonObject.put("modifyManager",this.modifyManager);
            // If a superclass already wrote a type key, this put replaces it.
            jsonObject.put("type",this.type);
            str_json = jsonObject.toString();
        }catch (JSONException e){
            e.printStackTrace();
        }

        return str_json;
    }
}
