/*
 * Static helpers that turn JSON text, or the body strings inside a CommonMsgContent, into typed
 * message objects. Each typed parser first checks the content's message type (and, for post
 * results, its post type), then parses the relevant string and lets the entity constructor or its
 * parseJson read the fields. Group notifications are instead picked by a command code passed in by
 * the caller. Most helpers pass JSONException up to the caller, but getAck, parse2Ack and
 * parse2GroupMsgContent catch it, print it and return null.
 */
package com.iflytek.cloud.im.utils;

import com.iflytek.cloud.im.entity.msg.ACKMsg;
import com.iflytek.cloud.im.entity.msg.AVControlMessageContent;
import com.iflytek.cloud.im.entity.msg.AudioMsg;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupAppointMgrMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupExitMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupMsgContent;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupNewOwnerNotifyMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupNotifyKickMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupOpMgrMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupOperInviteMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupOperInviteRespMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupOperInviteVerifyRespMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupOperJoinMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupOperJoinRespMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupOperVerifyMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupRemoveGroupMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupRevokeMgrMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupTransferOwnerMsg;
import com.iflytek.cloud.im.entity.msg.ImMessage;
import com.iflytek.cloud.im.entity.msg.ImageMsg;
import com.iflytek.cloud.im.entity.msg.MessageConstant;
import com.iflytek.cloud.im.entity.msg.OtherSideReadedNotifyMsg;
import com.iflytek.cloud.im.entity.msg.PostRltText;
import com.iflytek.cloud.im.entity.msg.PostRltVoice;
import com.iflytek.cloud.im.entity.msg.ReadedReceiptMsg;
import com.iflytek.cloud.im.entity.msg.SystemMsgContent;
import com.iflytek.cloud.im.entity.msg.TextMsg;
import com.iflytek.cloud.im.entity.msg.TipMsg;
import com.iflytek.cloud.im.entity.msg.VideoMsg;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseMsg {
	
	public static List<ImageMsg> parseSyncMsg(String syncMsg){
		
		if (null != syncMsg) {
			try {
				JSONObject jObject = new JSONObject(syncMsg);
				if(jObject.has("ret")) {
					jObject.optInt("ret");
				}
				
			} catch (JSONException e) {
			}
		}
		return null;
	}
	
	/**
	 * Unlike the other string parsers, this one has no null check on its input; malformed JSON
	 * throws JSONException to the caller, and ImMessage fills itself from the parsed object
	 * through parseJson.
	 */
	public static ImMessage parse2MsgFromJson(String msgJson) throws JSONException {
		ImMessage result = null;
		JSONObject obj = new JSONObject(msgJson);
		if (null != obj) {
			result = new ImMessage();
			result.parseJson(obj);
		}		
		return result;
	}
	
	/**
	 * Yields a TextMsg only when the type equals the text constant and the body is non-null; any
	 * other type or a missing body gives null, while a body that is not valid JSON throws.
	 */
	public static TextMsg parse2TextMsg(CommonMsgContent common) throws JSONException {
		TextMsg ret = null;
		if (common.getMsgType() == MessageConstant.MESSAGE_CONTENT_MSG_TYPE_TEXT) {
			String body = common.getMsgBody();
			if (null != body) {
				JSONObject bodyJo = new JSONObject(body);
				ret = toTextMsg(bodyJo);
			}
		}
		return ret;
	}
	
	/**
	 * Same gate as the text parser but for the audio type; an image-typed content, for example,
	 * returns null here without reading its body.
	 */
	public static AudioMsg parse2AudioMsg(CommonMsgContent common) throws JSONException {
		AudioMsg ret = null;
		if (common.getMsgType() == MessageConstant.MESSAGE_CONTENT_MSG_TYPE_AUDIO) {
			String body = common.getMsgBody();
			if (null != body) {
				JSONObject bodyJo = new JSONObject(body);
				ret = toAudioMsg(bodyJo);
			}
		}
		return ret;
	}
	
	/**
	 * Parses the body only for image-typed content and delegates construction to toImageMsg.
	 */
	public static ImageMsg parse2ImageMsg(CommonMsgContent common) throws JSONException {
		ImageMsg ret = null;
		if (common.getMsgType() == MessageConstant.MESSAGE_CONTENT_MSG_TYPE_IMG) {
			String body = common.getMsgBody();
			if (null != body) {
				JSONObject bodyJo = new JSONObject(body);
				ret = toImageMsg(bodyJo);
			}
		}
		return ret;
	}
	
	/**
	 * Parses the body only for video-typed content; other types and null bodies yield null.
	 */
	public static VideoMsg parse2VideoMsg(CommonMsgContent common) throws JSONException {
		VideoMsg ret = null;
		if (common.getMsgType() == MessageConstant.MESSAGE_CONTENT_MSG_TYPE_VIDEO) {
			String body = common.getMsgBody();
			if (null != body) {
				JSONObject bodyJo = new JSONObject(body);
				ret = toVideoMsg(bodyJo);
			}
		}
		return ret;
	}
	
	/**
	 * Both conditions must hold: the content is audio and its post type is the to-text constant.
	 * The result is read from postRlt, not from msgBody, so an audio message with the to-voice
	 * post type returns null.
	 */
	public static PostRltText parse2PostTextRlt(CommonMsgContent common) throws JSONException {
		PostRltText ret = null;
		if (common.getMsgType() == MessageConstant.MESSAGE_CONTENT_MSG_TYPE_AUDIO && 
			common.getPostType() == MessageConstant.MESSAGE_CONTENT_POSTTYPE_2_TEXT) {
			String body = common.getPostRlt();
			if (null != body) {
				JSONObject bodyJo = new JSONObject(body);
				ret = new PostRltText();
				ret.parseJson(bodyJo);
			}
		}		
		return ret;
	}
	
	/**
	 * Mirror of the text-result parser: text content with the to-voice post type, whose converted
	 * result sits in postRlt.
	 */
	public static PostRltVoice parse2PostVoiceRlt(CommonMsgContent common) throws JSONException {
		PostRltVoice ret = null;
		if (common.getMsgType() == MessageConstant.MESSAGE_CONTENT_MSG_TYPE_TEXT && 
			common.getPostType() == MessageConstant.MESSAGE_CONTENT_POSTTYPE_2_VOICE) {
			String body = common.getPostRlt();
			if (null != body) {
				JSONObject bodyJo = new JSONObject(body);
				ret = new PostRltVoice();
				ret.parseJson(bodyJo);
			}
		}		
		return ret;
	}
	
	/**
	 * 发送消息回调中，会有回调
	 */
	public static ACKMsg getAck(JSONObject contentJo) {
		// Any JSONException from the ACKMsg constructor is printed and swallowed, so callers get
		// null and must check for it.
		ACKMsg ret = null;
		try {
			ret = new ACKMsg(contentJo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * A content string that is not valid JSON returns null early. A type code that matches none of
	 * the cases also leaves the result null. The JSON is parsed once and then handed to the
	 * message class chosen by the command code.
	 */
	public static GroupMsgContent parse2GroupMsgContent(String content, int type) {
		GroupMsgContent ret = null;
		if (null != content) {
			JSONObject json = null;
			try {
				json = new JSONObject(content);
			} catch (JSONException e) {
				e.printStackTrace();
				return ret;
			}
			switch (type) {
				case MessageConstant.MESSAGE_CMD_GRP_OPERINVITE: ret = new GroupOperInviteMsg(json);break;
				case MessageConstant.MESSAGE_CMD_GRP_OPERJOIN: ret = new GroupOperJoinMsg(json);break;
				case MessageConstant.MESSAGE_CMD_GRP_OPERVERIFY: ret = new GroupOperVerifyMsg(json);break;							
				case MessageConstant.MESSAGE_CMD_GRP_OPERINVITE_RESP: ret = new GroupOperInviteRespMsg(json);break;
				case MessageConstant.MESSAGE_CMD_GRP_OPERJOIN_RESP: ret = new GroupOperJoinRespMsg(json); break;					
				case MessageConstant.MESSAGE_CMD_GRP_NOTYFY_EXIT: ret = new GroupExitMsg(json); break;
				case MessageConstant.MESSAGE_CMD_GRP_NOTYFY_KICK: ret = new GroupNotifyKickMsg(json); break;					
				case MessageConstant.MESSAGE_CMD_GRP_OPER_INVITE_VERIFY_RESP: ret = new GroupOperInviteVerifyRespMsg(json); break;					
				case MessageConstant.MESSAGE_CMD_GRP_NOTYFY_APPOINT_MGR: ret = new GroupAppointMgrMsg(json); break;
				case MessageConstant.MESSAGE_CMD_GRP_NOTYFY_REVOKE_MGR: ret = new GroupRevokeMgrMsg(json); break;
				case MessageConstant.MESSAGE_CMD_GRP_NOTYFY_TRANSFER_OWNER: ret = new GroupTransferOwnerMsg(json); break;
				case MessageConstant.MESSAGE_CMD_GRP_NOTYFY_REMOVE_GROUP: ret = new GroupRemoveGroupMsg(json); break;
				case MessageConstant.MESSAGE_CMD_GRP_OPERATE_MANAGER: ret = new GroupOpMgrMsg(json); break;				
				case MessageConstant.MESSAGE_CMD_GRP_NOTIFY_NEW_OWNER: ret = new GroupNewOwnerNotifyMsg(json); break;
			}
			if (null != ret) {
				// Stores the command code on the result so later handling can tell which group
				// command produced this object, since several of these classes are built from the
				// same JSON shape.
				ret.setgMsgType(type);
			}			
		}

		return ret;
	}

	/**
	 * 收到推送消息后，解析CommonMsgContent。
	 * @param jsonContent 包含文本，语音，图片，视频等Json内容系统消息
	 * @throws JSONException
	 */
	public static CommonMsgContent parse2CommonContent(String jsonContent) throws JSONException {
		// A null string gives null, while malformed JSON throws; the resulting object holds the
		// text, audio, image or video fields that the parse2*Msg helpers above read.
		CommonMsgContent ret = null;
		if (null != jsonContent) {
			JSONObject jsonObject = new JSONObject(jsonContent);
			if (null != jsonObject) {
				ret = new CommonMsgContent(jsonObject);
			}
		}
		return ret;
	}
	
	/**
	 * Same contract as parse2CommonContent: null input returns null, and invalid JSON propagates
	 * as JSONException.
	 */
	public static TipMsg parse2TipMsg(String tipJsonContent) throws JSONException {
		TipMsg ret = null;
		if (null != tipJsonContent) {
			JSONObject jsonObject = new JSONObject(tipJsonContent);
			if (null != jsonObject) {
				ret = new TipMsg(jsonObject);
			}
		}
		return ret;
	}
	
	/**
	 * Null input returns null; otherwise ReadedReceiptMsg reads its fields from the parsed object,
	 * and a parse failure throws.
	 */
	public static ReadedReceiptMsg parse2ReadedReceiptMsg(String message) throws JSONException {
		ReadedReceiptMsg ret = null;
		if (null != message) {
			JSONObject jsonObject = new JSONObject(message);
			if (null != jsonObject) {
				ret = new ReadedReceiptMsg(jsonObject);
			}
		}
		return ret;
	}
	
	public static OtherSideReadedNotifyMsg parse2OtherSideReadedNotifyMsg(String message) throws JSONException {
		OtherSideReadedNotifyMsg ret = null;
		if (null != message) {
			JSONObject jsonObject = new JSONObject(message);
			if (null != jsonObject) {
				ret = new OtherSideReadedNotifyMsg(jsonObject);
			}
		}
		return ret;
	}
	
	/**
	 * Null input returns null; invalid JSON throws rather than being swallowed.
	 */
	public static SystemMsgContent parse2SystemMsgContent(String jsonContent) throws JSONException {
		SystemMsgContent ret = null;
		if (null != jsonContent) {
			JSONObject jsonObj = new JSONObject(jsonContent);
			if (null != jsonObj) {
				ret = new SystemMsgContent(jsonObj);
			}
		}
		return ret;
	}
	
	/**
	 * Wraps audio/video control content the same way; null in gives null out.
	 */
	public static AVControlMessageContent parse2AVMsgContent(String avMsgContent) throws JSONException {
		AVControlMessageContent avControlMsg = null;
		if (null != avMsgContent) {
			JSONObject jsonObj = new JSONObject(avMsgContent);
			if (null != jsonObj) {
				avControlMsg = new AVControlMessageContent(jsonObj);
			}
		}
		return avControlMsg;
	}
	
	public static ACKMsg parse2Ack(String content) {
		// Unlike the other string parsers, this one swallows parse errors. Both malformed JSON
		// here and a failing ACKMsg construction inside getAck end in a null return.
		ACKMsg msg = null;	

		if (null != content) {
			try {
				JSONObject jo = new JSONObject(content);
				if (null != jo) {						
					msg = getAck(jo);
				}	

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return msg;
	}
	
	/**
	 * The four private to*Msg helpers share one shape: null JSON gives null, otherwise the
	 * entity's JSONObject constructor does the field reading and may throw.
	 */
	private static TextMsg toTextMsg(JSONObject jo) throws JSONException {
		TextMsg ret = null;
		if (null != jo) {
			ret = new TextMsg(jo);
		}
		return ret;
	}
	
	private static VideoMsg toVideoMsg(JSONObject jo) throws JSONException {
		VideoMsg ret = null;
		if (null != jo) {
			ret = new VideoMsg(jo);
		}
		return ret;
	}
	
	private static ImageMsg toImageMsg(JSONObject jo) throws JSONException {
		ImageMsg ret = null;
		if (null != jo) {
			ret = new ImageMsg(jo);
		}
		return ret;
	}
	
	private static AudioMsg toAudioMsg(JSONObject jo) throws JSONException {
		AudioMsg msg = null;
		if (null != jo) {
			msg = new AudioMsg(jo);
		}
		return msg;
	}
	
}
