/*
 * Holds an ownership-change notice with both the previous and the new owner, read from oldOwner
 * and newOwner and written back under the same keys after the parent's fields.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupNewOwnerNotifyMsg extends GroupMsgContent {
    private String newOwner;
    private String oldOwner;


    public String getOldOwner() {
        return oldOwner;
    }

    public void setOldOwner(String oldOwner) {
        this.oldOwner = oldOwner;
    }

    public String getNewOwner() {
        return newOwner;
    }

    public void setNewOwner(String newOwner) {
        this.newOwner = newOwner;
    }

    public GroupNewOwnerNotifyMsg(JSONObject jsonObject) {
        super(jsonObject);
        // Absent keys become empty strings, so both owners are non-null right after construction.
        this.setOldOwner(jsonObject.optString("oldOwner"));
        this.setNewOwner(jsonObject.optString("newOwner"));
    }

    @Override
    public String local2String() {
        String json = null;
        try {
            // Putting a key the parent already wrote would replace it.
            JSONObject jsonObject = new JSONObject(super.local2String());
            jsonObject.put("oldOwner", this.oldOwner);
            jsonObject.put("newOwner", this.newOwner);
            json = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
