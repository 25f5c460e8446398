/*
 * Holds the common header of an IM message and moves it to and from org.json objects: sender and
 * receiver accounts, receive type, client message id, server sequence id, send time, send state
 * and read flags. The JSONObject constructor reads every field with opt calls, so an absent key
 * gives an empty string or 0. generateFormatMsg builds the wire form that toString returns as
 * text, and local2String adds local status fields to that same form. Subclasses add their own keys
 * on one side or both.
 */
package com.iflytek.cloud.im.entity.msg;

import com.iflytek.cloud.im.core.util.LogDebug;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息内容基类
 */
public class MessageContent implements Serializable {
	/**
	 * Written as the "from" and "to" keys and read back from them.
	 */
	protected String sender, receiver;
	public static final String TAG = "MessageContent";
	/**
	 * 参看 MessageClientInfo
	 */
	protected int recvType;
	/**
	 * 客户端标示与server通信验证
	 */
	protected String cMsgID;
	/**
	 * 服务器消息时间和消息标识
	 */
	protected long seqID;
	/**
	 * 服务器消息时间和消息标识
	 */
	protected long sendTime = 0;
	/**
	 * 发送state 消息的发送状态 分别有
	 * MESSAGE_CONTENT_SEND_UN,MESSAGE_CONTENT_SEND_ING,MESSAGE_CONTENT_SEND_DONE,
	 * MESSAGE_CONTENT_SEND_DEFAULT
	 */
	protected int state = 0;
	/**
	 * 是否阅读
	 */
	protected int hasRead;
	/** 对方是否阅读 */
	protected int otherSideRead;

	/**
	 * Fields keep their defaults: state 0 (MESSAGE_CONTENT_SEND_UN), and seqID 0, which
	 * generateFormatMsg leaves out.
	 */
	public MessageContent() {
	}
	/**
	 * 解析消息
	 * @param content
	 */
	public MessageContent(JSONObject content) {
		// A null content throws on the first call and is caught below, so every field keeps its
		// default.
		try {
			// Incoming JSON uses readFlag, while local2String writes read_status and send_state,
			// which this constructor does not read.
			setHasRead(content.optInt("readFlag"));
			setSender(content.optString("from"));
			setReceiver(content.optString("to"));
			setcMsgID(content.optString("cMsgID"));
			setRecvType(content.optInt("recvType"));
			setSendTime(content.optLong("sendTime"));
			setSeqID(content.optLong("seqID"));
		} catch (Exception e) {
			LogDebug.e(TAG, "MessageContent init failed");
		}
	}

	/**
	 * A null sender, receiver or cMsgID drops that key, because put with a null value removes it.
	 */
	public JSONObject generateFormatMsg() throws JSONException {
		// 要组合的消息
		JSONObject content = new JSONObject();
		// 发送方账号
		content.put("from", getSender());
		// 接受对象类型，参考MessageClientInfo
		content.put("recvType", getRecvType());
		// 接受方账号
		content.put("to", getReceiver());
		// 生成消息ID，回执中返回
		content.put("cMsgID", getCMsgID());
		// seqID 0 leaves the key out of the wire form.
		if (getSeqID() != 0) {
			content.put("seqID", getSeqID());
		}
		return content;
	}

	/**
	 * 获得服务器通信消息体格式
	 * 
	 * @return 服务器通信消息体字符串
	 */
	@Override
	public String toString() {
		try {
			JSONObject content = generateFormatMsg();
			return content.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null is returned when the wire form cannot be built.
		return null;
	}

	/**
	 * Unlike generateFormatMsg, this always writes seqID, so a seqID of 0 appears here as 0. It
	 * returns null on JSONException.
	 */
	public String local2String() {
		try {
			JSONObject msgJson = generateFormatMsg();
			msgJson.put("read_status", getHasRead());
			msgJson.put("send_state", getState());
			msgJson.put("sendTime", getSendTime());
			msgJson.put("seqID", getSeqID());
			return msgJson.toString();
		} catch (JSONException e) {

		}
		return null;
	}

	/**
	 * 获得是否已阅读
	 * 
	 * @return 1为已阅读，0为未读
	 */
	public int getHasRead() {
		return hasRead;
	}

	/**
	 * 设置已读状态
	 * 
	 * @param hasRead
	 */
	public void setHasRead(int hasRead) {
		this.hasRead = hasRead;
	}

	/**
	 * 设置发送状态
	 * 
	 * @param state 可接受的有效值
	 *            MESSAGE_CONTENT_SEND_DEFAULT，MESSAGE_CONTENT_REFUSED，
	 *            MESSAGE_CONTENT_INVALID这三个值是调用生成消息接口的时发生异常或者错误返回 其它
	 *            MESSAGE_CONTENT_SEND_UN,MESSAGE_CONTENT_SEND_ING,MESSAGE_CONTENT_SEND_DONE
	 *            是消息类型自身的状态
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * 获得发送状态
	 * 
	 * @return 发送状态
	 */
	public int getState() {
		return state;
	}

	public long getSendTime() {
		return sendTime;
	}

	public long getSeqID() {
		return seqID;
	}

	public void setSeqID(long seqID) {
		this.seqID = seqID;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public String getSender() {
		return sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public int getRecvType() {
		return recvType;
	}

	public void setcMsgID(String cMsgID) {
		this.cMsgID = cMsgID;
	}

	/**
	 * 设置消息 接收的对象类型
	 * 
	 * @param recvType
	 *            参考 MessageClientInfo
	 */
	public void setRecvType(int recvType) {
		this.recvType = recvType;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getCMsgID() {
		return cMsgID;
	}

	public int getOtherSideRead() {
		return otherSideRead;
	}

	public void setOtherSideRead(int otherSideRead) {
		this.otherSideRead = otherSideRead;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
}
