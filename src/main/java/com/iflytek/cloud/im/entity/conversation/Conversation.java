/*
 * Serializable record for one conversation: its title, numeric id, type, last message with that
 * message's id and send time, and the unread count. Values are only stored and returned, with no
 * checks and no derived fields.
 */
package com.iflytek.cloud.im.entity.conversation;

import com.iflytek.cloud.im.entity.msg.MessageContent;

import java.io.Serializable;

/**
 * 会话实体类
 *
 */

public class Conversation implements Serializable {

    private String conversationTitle;
    private long convId;
    private int conversationType;
    /**
     * Java serialization of a Conversation also serializes this message when it is non-null, so
     * its runtime class must be serializable too.
     */
    private MessageContent lastMsg;
    private String lastMsgId;
    private long lastSendTime;
    private int numOfNotReadMsg;

    public String getConversationTitle() {
        return conversationTitle;
    }

    public int getConversationType() {
        return conversationType;
    }

    public MessageContent getLastMsg() {
        return lastMsg;
    }

    public String getLastMsgID() {
        return lastMsgId;
    }

    public long getLastSendTime() {
        return lastSendTime;
    }

    /**
     * Writes conversationTitle, the same field that getConversationTitle returns.
     */
    public void setConversationTile(String title) {
        conversationTitle = title;
    }

    public void setConversationType(int type) {
        conversationType = type;
    }

    public void setLastMsg(MessageContent msg) {
        lastMsg = msg;
    }

    public void setLastMsgID(String msgID) {
        lastMsgId = msgID;
    }

    public void setLastSendTime(long time) {
        lastSendTime = time;
    }


    public int getNumOfNotReadMsg() {
        return numOfNotReadMsg;
    }

    public void setNumOfNotReadMsg(int numOfNotReadMsg) {
        this.numOfNotReadMsg = numOfNotReadMsg;
    }

    /**
     * getConv_id and setConv_id read and write convId, the numeric conversation id.
     */
    public long getConv_id() {
        return convId;
    }

    public void setConv_id(long id) {
        convId = id;
    }
}
