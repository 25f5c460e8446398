/*
 * General message content that adds a post-processing type and result, a message type, a push
 * flag, an extension string and a message body to MessageContent. The body and the post result are
 * kept as JSON text and parsed back into objects when generateFormatMsg adds its keys to the
 * object the superclass builds. Instances are parsed from JSON, built empty, or overwritten from
 * another instance with cloneFrom.
 */
package com.iflytek.cloud.im.entity.msg;

import com.iflytek.cloud.im.core.util.LogDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonMsgContent extends MessageContent {

    protected String postRlt;
    protected String ext = null;
    /**
     * postType 0 and msgType -1 are the values an empty instance has until set or parsed.
     */
    protected int postType = 0;
    protected int msgType = -1;
    protected boolean enabledPush;
    protected String msgBody;

    public CommonMsgContent() {

    }

    public CommonMsgContent(JSONObject src) throws JSONException {
        super(src);
        // A post result is kept only for the four post types listed in the switch, and any other
        // postType clears it. A present postRlt is expected to be a JSON object, because its
        // toString is called directly on the result of optJSONObject.
        if (src.has("postType")) {
            this.postType = src.optInt("postType");
            switch (this.postType) {
                case MessageConstant.MESSAGE_CONTENT_POSTTYPE_2_VOICE:
                case MessageConstant.MESSAGE_CONTENT_POSTTYPE_2_TEXT:
                case MessageConstant.MESSAGE_CONTENT_POSTTYPE_2_ENG:
                case MessageConstant.MESSAGE_CONTENT_POSTTYPE_WORDS:
                    if (src.has("postRlt"))
                        this.setPostRlt(src.optJSONObject("postRlt").toString());
                    break;
                default:
                    this.setPostRlt(null);
                    break;
            }

        }
        if (src.has("msgType"))
            this.msgType = src.optInt("msgType");

        // The body is read when msgType is present, not when msg is. A missing or non-object msg
        // leaves msgBody null and only logs, through the caught NullPointerException.
        if (src.has("msgType")) {
            try {
                this.msgBody = src.optJSONObject("msg").toString();
            } catch (NullPointerException e) {
                LogDebug.e("MessageContent", "MessageBody maybe is null");
            }
        }

        if (src.has("ext"))
            this.ext = src.optString("ext");
    }

    /***
     * 拷贝另一条消息的全部字段
     * @param commonMsgContent
     */
    public void cloneFrom(CommonMsgContent commonMsgContent) {
        this.sender = commonMsgContent.sender;
        this.receiver = commonMsgContent.receiver;
        this.recvType = commonMsgContent.recvType;
        this.cMsgID = commonMsgContent.cMsgID;
        this.sendTime = commonMsgContent.sendTime;
        this.state = commonMsgContent.state;
        this.hasRead = commonMsgContent.hasRead;
        this.seqID = commonMsgContent.seqID;
        this.ext = commonMsgContent.ext;
        this.postType = commonMsgContent.postType;
        this.enabledPush = commonMsgContent.enabledPush;
        this.msgBody = commonMsgContent.msgBody;
        this.postRlt = commonMsgContent.postRlt;
        this.msgType = commonMsgContent.msgType;
    }

    @Override
    public JSONObject generateFormatMsg() throws JSONException {
        JSONObject root = super.generateFormatMsg();
        root.put("msgType", getMsgType());
        // postType is written in both branches, so the key is always present in the output.
        if (postType != MessageConstant.MESSAGE_CONTENT_POSTTYPE_DEFAULT)
            root.put("postType", getPostType());
        else root.put("postType", MessageConstant.MESSAGE_CONTENT_POSTTYPE_DEFAULT);
        // Written under the key "enablePush". The JSON constructor never reads this key, so a
        // parsed message starts with the flag false.
        root.put("enablePush", this.enabledPush);
        if (this.getExt() != null)
            root.put("ext", getExt());
        // msgBody must be valid JSON object text, or new JSONObject throws JSONException out of
        // this method. A null body is written as an empty object.
        if (this.getMsgBody() != null)
            root.putOpt("msg", new JSONObject(this.getMsgBody()));
        else
            root.putOpt("msg", new JSONObject());

        // In org.json, putOpt with a null value adds nothing, so a null post result leaves the
        // postRlt key out of the output.
        if (this.getPostRlt() != null)
            root.putOpt("postRlt", new JSONObject(this.getPostRlt()));
        else root.putOpt("postRlt", null);
        return root;
    }

    public String getPostRlt() {
        return postRlt;
    }

    public void setPostRlt(String postRlt) {
        this.postRlt = postRlt;
    }

    public void setMsgBody(String body) {
        this.msgBody = body;
    }

    public String getMsgBody() {
        return this.msgBody;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getExt() {
        return this.ext;
    }

    public int getPostType() {
        return this.postType;
    }

    public void setEnabledPush(boolean enabledPush) {
        this.enabledPush = enabledPush;
    }

    public void setPostType(int postType) {
        this.postType = postType;
    }

    /**
     * Sets the push flag to true. Only setEnabledPush(false) turns it off again.
     */
    public void enablePush() {
        this.enabledPush = true;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }
}
