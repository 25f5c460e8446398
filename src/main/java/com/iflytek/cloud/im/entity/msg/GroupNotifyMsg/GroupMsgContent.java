/*
 * Base for the group notices here: it adds a group id to MessageContent, read from gid and written
 * back by local2String. Each subclass constructor calls this one first, and each subclass
 * local2String builds on this method's output.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import com.iflytek.cloud.im.entity.msg.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMsgContent extends MessageContent {
    /**
     * Set only through setgMsgType; the JSON constructor and local2String ignore it, as they do
     * handleStatus.
     */
    private int gMsgType;
    private String gid;
    private int handleStatus;

    public String getGid(){return this.gid;}
    public int getgMsgType(){return this.gMsgType;}
    public int getHandleStatus(){
        return this.handleStatus;
    }
    public void setGid(String gid){this.gid = gid;}
    public void setgMsgType(int gMsgType){this.gMsgType = gMsgType;}
    public void setHandleStatus(int handleStatus){this.handleStatus = handleStatus;}
    public GroupMsgContent(){

    }

    public GroupMsgContent(JSONObject json) {
        super(json);
        this.setGid(json.optString("gid"));
    }

    @Override
    public String local2String() {
        String str_json = null;
        try{
            JSONObject jsonObject = new JSONObject(super.local2String());
            jsonObject.put("gid", this.getGid());
            str_json = jsonObject.toString();
        }catch (JSONException e){
            e.printStackTrace();
        }

        return str_json;
    }
}
