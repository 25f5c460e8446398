/*
 * Turns each arrived packet into an ImMessage and queues its content, command, service type and
 * raw body to a handler on the main looper. That handler routes by service type: chat
 * notifications go to handleNotify, group notices to parseGroupMsg and dispatchGroupMsg, AV
 * control bodies to dispatchAvControlMsg, and forced logouts to handleSystemMsg. Along the way
 * messages, sequence ids and acks are written through DatabaseManager before the registered
 * listener is posted on the main thread. Acks also settle pending sends through SessionManager's
 * callbacks and timeout manager. init must run before getInstance returns anything but null, and a
 * MsgListener must be set before chat or group messages arrive.
 */
package com.iflytek.cloud.im.core.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.core.entity.RequestBuilder;
import com.iflytek.cloud.im.core.entity.packet.HttpRequest;
import com.iflytek.cloud.im.core.entity.packet.Packet;
import com.iflytek.cloud.im.core.exception.HttpException;
import com.iflytek.cloud.im.core.util.http.HttpClientUtil;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.core.util.StringUtil;
import com.iflytek.cloud.im.entity.msg.ACKMsg;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupMsgContent;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupNotifyKickMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupRemoveGroupMsg;
import com.iflytek.cloud.im.entity.msg.ImMessage;
import com.iflytek.cloud.im.entity.msg.MessageConstant;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.entity.msg.OtherSideReadedNotifyMsg;
import com.iflytek.cloud.im.entity.msg.ReadedReceiptMsg;
import com.iflytek.cloud.im.entity.msg.SystemMsgContent;
import com.iflytek.cloud.im.entity.msg.TipMsg;
import com.iflytek.cloud.im.listener.AvControlMsgListener;
import com.iflytek.cloud.im.listener.MsgListener;
import com.iflytek.cloud.im.listener.ResultCallback;
import com.iflytek.cloud.im.listener.SendMessageCallback;
import com.iflytek.cloud.im.utils.ParseMsg;
import com.iflytek.sunflower.FlowerCollector;
import com.iflytek.util.device.NetworkUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ImMessageHandler {
	private Context context;
	/**
	 * Stays null until init runs; getInstance returns this field as it is.
	 */
	private static ImMessageHandler instance;

	private MsgListener msgListener;
	private AvControlMsgListener avControlMsgListener;
	private Handler mainHandler;

	/**
	 * Only the first call creates the instance, so later calls keep the first context.
	 */
	public static void init(Context context) {
		if (instance == null)
			instance = new ImMessageHandler(context);
	}

	public static ImMessageHandler getInstance() {
		return instance;
	}

	private ImMessageHandler(Context context) {
		LogDebug.d("IMHandleMsgCore", "create IMHandleMsgCore");
		this.context = context;
		initHandler();
	}

	private void initHandler() {
		// Listener callbacks are posted through this handler, so they run on the UI thread
		// whichever thread dispatches them.
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * 消息到达处理
	 * 
	 * @param pkt
	 */
	public void onMsgArrived(Packet pkt) {
		ImMessage msg;
		try {
			// A body that fails to parse is logged and dropped; nothing is dispatched or counted.
			msg = ParseMsg.parse2MsgFromJson(pkt.getBody());
		} catch (JSONException e) {
			LogDebug.e("IMHandleMsgCore", "onArrived Parse msg from packge failed", e);
			e.printStackTrace();
			return;
		}
		int cmd, stype;
		DispatchHandler dhandler;
		try {
			cmd = msg.getCmd();
			stype = msg.getServiceType();
			String content = msg.getContent();
			// Messages with empty content are dropped here, before any routing or analytics.
			if (TextUtils.isEmpty(content))
				return;

			// Each packet gets a fresh DispatchHandler, but all of them share the main looper, so
			// routing and the database writes it triggers run on the main thread in arrival order.
			dhandler = new DispatchHandler(Looper.getMainLooper());
			Bundle bundle = new Bundle();
			Message dispatchMsg = dhandler.obtainMessage();

			bundle.putString("content", content);
			bundle.putInt("cmd", cmd);
			bundle.putInt("serviceType", stype);
			// The raw body travels with the parsed fields because AV control messages forward the
			// whole body, not just the content.
			bundle.putString("body", pkt.getBody());
			dispatchMsg.setData(bundle);
			dispatchMsg.sendToTarget();

			// The analytics event is sent once the dispatch is queued, so it does not wait for the
			// handler to run.
			HashMap<String, String> dataInt = new HashMap<String, String>();
			dataInt.put("msg_arrive_cmd", String.valueOf(cmd));
			dataInt.put("msg_arrive_stype", String.valueOf(stype));
			FlowerCollector.onEvent(context, "msg_arrive", dataInt);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	private class DispatchHandler extends Handler {

		public DispatchHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive before the database is initialised are discarded rather than
			// held.
			if (DatabaseManager.getInstance() == null)
				return;
			Bundle bundle = msg.getData();
			int stype = bundle.getInt("serviceType");
			String content = bundle.getString("content");
			int cmd = bundle.getInt("cmd");
			// getInt yields 0 for a missing key, so a zero command or service type marks the
			// bundle as unusable.
			if (cmd == 0 || stype == 0 || TextUtils.isEmpty(content))
				return;

			GroupMsgContent gContent;
			switch (stype) {
			case MessageConstant.MESSAGE_SERVICE_TYPE_MSG:
				ImMessageHandler.getInstance().handleNotify(cmd, content);
				break;
			case MessageConstant.MESSAGE_SERVICE_TYPE_GROUP:
				gContent = ImMessageHandler.getInstance().parseGroupMsg(
						content, cmd);
				if (gContent != null) {
					ImMessageHandler.getInstance().dispatchGroupMsg(gContent);
					// The group sequence id is saved right after the listener post is queued, with
					// the flag true where chat messages pass false.
					DatabaseManager.getInstance().saveSeqId(gContent, true);
				}
				break;
			case MessageConstant.MESSAGE_SERVICE_TYPE_AVCONTROL:
				String body = bundle.getString("body");
				if (!TextUtils.isEmpty(body)) {
					ImMessageHandler.getInstance().dispatchAvControlMsg(body);
				}
				break;
			case MessageConstant.MESSAGE_SERVICE_TYPE_SYSTEM_NOTIFY:
				// Only the forced-logout command is acted on; other system notifications are
				// ignored.
				if (cmd == MessageConstant.MESSAGE_CMD_MSG_FORCELOGOUT)
					ImMessageHandler.getInstance().handleSystemMsg(content);
				break;
			// notify more servicetype
			}
		}
	}

	/**
	 * Null is rejected with an exception, so an existing listener cannot be cleared this way.
	 */
	public void setMsgListener(MsgListener msgListener) {
		if (msgListener == null)
			throw new NullPointerException("长连接的消息监听不能为空");

		this.msgListener = msgListener;
	}

	/**
	 * Null is only logged, and any earlier listener stays registered.
	 */
	public void setAvControlMsgListener(AvControlMsgListener l) {
		if (l == null)
			LogDebug.i("IMHandleMsgCore", "avcontrol msg listener was null");
		else
			avControlMsgListener = l;
	}

	/**
	 * With no listener set, the exception is thrown on the caller's thread. Otherwise the content
	 * is delivered later on the main thread.
	 */
	public void dispatchMsg(final MessageContent content) {
		if (msgListener == null) {
			LogDebug.e("IMHandleMsgCore", "mMsgReceiveListener is null---->");
			throw new NullPointerException("the msg listener is null");
		}
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				msgListener.onMsg(content);
			}
		});

	}

	/**
	 * Routes a chat-service notification by command. Commands not matched below are ignored, and
	 * parse failures are only logged.
	 */
	public void handleNotify(int cmd, String arrivedContent) {

		CommonMsgContent mContent = null;
		switch (cmd) {
		case MessageConstant.MESSAGE_CMD_MSG_DATA:// 普通消息
			try {
				LogDebug.d("IMHandleMsgCore", "notifyNormalMsg: msgcontent:" + arrivedContent);
				mContent = ParseMsg.parse2CommonContent(arrivedContent);
				// A message naming some other user is neither stored nor dispatched. Instead an
				// offline notification is sent for it in the background.
				if (isNotForCurrentUser(mContent, arrivedContent)) {
					sendErrorMsgRequest(arrivedContent);
					break;
				}
				mContent.setState(MessageConstant.MESSAGE_CONTENT_SEND_DEFAULT);
				// When the current user is the sender, the message is marked read and sent-done;
				// any other sender leaves it in the default state.
				if (!mContent.getSender().equals(
						SessionManager.getCurrentUserId())) {
					mContent.setState(MessageConstant.MESSAGE_CONTENT_SEND_DEFAULT);
				} else {
					mContent.setHasRead(MessageConstant.MESSAGE_CONTENT_READED);
					mContent.setState(MessageConstant.MESSAGE_CONTENT_SEND_DONE);
				}
				LogDebug.id("IMHandleMsgCore",
						"new message arriv :" + mContent.local2String());
				// The message is stored and its sequence id saved before the listener is posted,
				// so the listener always finds it in the database.
				DatabaseManager.getInstance().saveMessage(mContent);
				DatabaseManager.getInstance().saveSeqId(mContent, false);
				dispatchMsg(mContent);
			} catch (JSONException e) {
				LogDebug.e("IMHandleMsgCore", "notify Msg data failed");
			}
			break;
		case MessageConstant.MESSAGE_CMD_MSG_DATA_ACK:// ACK
			ACKMsg ackMsg = ParseMsg.parse2Ack(arrivedContent);
			// The ACK is stored before the sequence id is saved and the pending send is resolved,
			// so the database reflects the ACK before the callback fires.
			// A refused message (status not 0) is marked failed instead of sent.
			if (ackMsg.isOK()) {
				DatabaseManager.getInstance().saveAck(ackMsg);
				MessageContent msg = DatabaseManager.getInstance().getMessage(
						ackMsg.getCMsgID());
				DatabaseManager.getInstance().saveSeqId(msg, false);
			} else {
				DatabaseManager.getInstance().updateMessageStatus(ackMsg.getCMsgID(), MessageConstant.MESSAGE_CONTENT_SEND_UN);
			}
			handleAck(ackMsg);
			break;

		case MessageConstant.MESSAGE_CMD_MSG_READ_RECEIPT:// 已读回执
			ReadedReceiptMsg readedReceiptMsg;
			try {
				readedReceiptMsg = ParseMsg
						.parse2ReadedReceiptMsg(arrivedContent);

				// The sender's read sequence is updated first; the receipt is dispatched whether
				// or not that update succeeded.
				if (DatabaseManager.getInstance().updateSeqId(
						readedReceiptMsg.getSender(),
						readedReceiptMsg.getSeqID())) {
					LogDebug.d("IMHandleMsgCore", "update read success");
				} else {
					LogDebug.d("IMHandleMsgCore", "update read fail");
				}
				dispatchMsg(readedReceiptMsg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case MessageConstant.MESSAGE_CMD_READED_NOTIFY_MSG:// 已读同步
			OtherSideReadedNotifyMsg otherSideReadMsg;
			try {
				otherSideReadMsg = ParseMsg
						.parse2OtherSideReadedNotifyMsg(arrivedContent);
				// A null parse result is skipped without dispatch.
				if (otherSideReadMsg != null) {
					DatabaseManager.getInstance().updateMaxSeq(
							otherSideReadMsg.getSender(),
							otherSideReadMsg.getUpdateSeqID());
					dispatchMsg(otherSideReadMsg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case MessageConstant.MESSAGE_CMD_TIP_MSG:// 提示消息
			TipMsg tipMsg;
			try {
				tipMsg = ParseMsg.parse2TipMsg(arrivedContent);
				int tipType = tipMsg.getTipType();
				// The server's tip type is offset by MESSAGE_TIP_MSG_BASE_TYPE before storing,
				// e.g. a received type 2 is stored and dispatched as the base plus 2.
				tipMsg.setTipType(tipType + MessageConstant.MESSAGE_TIP_MSG_BASE_TYPE);
				DatabaseManager.getInstance().saveMessage(tipMsg);
				DatabaseManager.getInstance().saveSeqId(tipMsg, false);
				dispatchMsg(tipMsg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	public void dispatchAvControlMsg(final String body) {
		// The listener is optional, so without one the message is only logged.
		if (avControlMsgListener == null) {
			LogDebug.i("IMHandleMsgCore", "AVcontrol 消息监听器为空");
			return;
		}

		mainHandler.post(new Runnable() {

			@Override
			public void run() {

				avControlMsgListener.onMsg(body);
			}

		});
	}

	/**
	 * Same contract as dispatchMsg: throws on the caller's thread without a listener, otherwise
	 * posts to the main thread.
	 */
	public void dispatchGroupMsg(final GroupMsgContent msg) {
		if (msgListener == null) {
			LogDebug.e("IMHandleMsgCore", "mMsgReceiveListener 为null---->");
			throw new NullPointerException("消息监听器为空");
		}
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				msgListener.onMsg(msg);
			}
		});
	}

	/**
	 * Returns null when the content cannot be parsed. Otherwise it stamps the command as the group
	 * message type, resets handling and send state, and applies any deletions the notice implies.
	 * The notice itself is then stored.
	 */
	public GroupMsgContent parseGroupMsg(String msg, int cmd) {
		GroupMsgContent mContent = null;
		mContent = ParseMsg.parse2GroupMsgContent(msg, cmd);
		if (mContent == null)
			return null;
		mContent.setgMsgType(cmd);
		mContent.setHandleStatus(0);
		mContent.setState(MessageConstant.MESSAGE_CONTENT_SEND_DEFAULT);
		if (mContent instanceof GroupNotifyKickMsg) {
			GroupNotifyKickMsg kmsg = (GroupNotifyKickMsg) mContent;
			// Only a kick of the current user removes the local conversation and group; kicks of
			// other members are just stored.
			if (kmsg.getKicked().equals(SessionManager.getCurrentUserId())) {
				DatabaseManager.getInstance().deleteConversationByTitle(
						mContent.getGid());
				DatabaseManager.getInstance().deleteGroup(mContent.getGid());
			}
		} else if (mContent instanceof GroupRemoveGroupMsg) {
			// Group removal deletes the group and its conversation for every member, without
			// checking who is logged in.
			DatabaseManager.getInstance().deleteGroup(mContent.getGid());
			DatabaseManager.getInstance().deleteConversationByTitle(
					mContent.getGid());
		}
		DatabaseManager.getInstance().saveGroupNotify(mContent);
		return mContent;
	}

	public void handleSystemMsg(String msgBody) {
		try {
			final SystemMsgContent systemMsg = ParseMsg
					.parse2SystemMsgContent(msgBody);
			// The notice applies only when it names the current user as receiver. The listener is
			// told after the logout attempt finishes, whether it succeeded or failed.
			if (SessionManager.getCurrentUserId().equals(
					systemMsg.getReceiver())) {
				ConnectManagerCore.getInstance().logout(new ResultCallback() {

					@Override
					public void onError(int error) {
						LogDebug.d("IMHandleMsgCore",
								"Receive force logout msg, disconnect error:"
										+ error);
						dispatchMsg(systemMsg);
					}

					@Override
					public void onSuccess(Object obj) {
						LogDebug.d("IMHandleMsgCore",
								"Receive force logout msg, disconnect success");
						dispatchMsg(systemMsg);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acks with no registered send callback are ignored. Otherwise the send's timeout is cancelled
	 * before success (or, for a refused message, failure with the ack's status) is posted, so it
	 * cannot also time out.
	 */
	private void handleAck(ACKMsg ackMsg) {
		String cmsgId = ackMsg.getCMsgID();
		SendMessageCallback callback = SessionManager.sendCallbacks.get(cmsgId);
		if (callback != null) {
			SessionManager.timeoutManager.cancelByMsgId(cmsgId);
			if (ackMsg.isOK()) {
				SessionManager.postSendSuccess(callback, cmsgId,
						ackMsg.getSeqID());
			} else {
				SessionManager.postSendFailure(callback, ackMsg.getStatus(), cmsgId);
			}
		}

	}

	// ================ private ===========================================//

	private boolean isNotForCurrentUser(CommonMsgContent msgContent,
			String content) {
		// Returns true only when the raw JSON names a different user. For group messages the
		// current user must be the sendee; for personal messages the current user must be the from
		// or to side. Unparseable JSON and other receive types count as meant for the current
		// user.
		JSONObject obj;
		try {
			obj = new JSONObject(content);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		int recvType = msgContent.getRecvType();
		if (recvType == MessageConstant.MESSAGE_CONTENT_RECEIVE_TYPE_GROUP) {
			// optString gives an empty string for a missing key, so a group message without a
			// sendee counts as not for the current user.
			String sendee = obj.optString("sendee");
			return !SessionManager.getCurrentUserId().equals(sendee);
		} else if (recvType == MessageConstant.MESSAGE_CONTENT_RECEIVE_TYPE_PERSONAL) {
			String from = obj.optString("from");
			String to = obj.optString("to");
			return !(StringUtil.equals(SessionManager.getCurrentUserId(), from) || StringUtil
					.equals(SessionManager.getCurrentUserId(), to));
		} else
			return false;
	}

	private void sendErrorMsgRequest(final String body) {
		// The HTTP call blocks, so it runs on a new thread rather than on the main looper that
		// calls handleNotify.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject obj = new JSONObject(body);
					String dst = "";
					int type = obj.optInt("msgType");
					// The target is the sendee for message type 2 and the to field for type 0; any
					// other type leaves it empty. A missing key throws JSONException, which is
					// caught below.
					if (type == 2) {
						dst = obj.getString("sendee");
					} else if (type == 0) {
						dst = obj.getString("to");
					}

					// Passes 3 when Wi-Fi is connected and 1 otherwise.
					int conType = NetworkUtils.isWifiConnected(context) ? 3 : 1;

					HttpRequest request = RequestBuilder.buildSystemNotifyRequest(
							dst, MessageConstant.MESSAGE_OBJECT_TYPE_SIGNAL,
							MessageConstant.MESSAGE_NOTIFY_TYPE_OFFLINE, conType);
					String response = HttpClientUtil.execute(request);
					// The outcome is only logged; a null response or a non-success ret is ignored.
					if (response != null) {
						JSONObject result = new JSONObject(response);
						int ret = result.getInt("ret");
						if (ret == IMClientError.SERVER_SUCCESS) {
							LogDebug.d("IMHandleMsgCore",
									"sendErrorMsgRequest successed");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (HttpException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}
}
