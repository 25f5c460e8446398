/*
 * Stores chat messages in local_msg_tb through ImDatabaseHelper, keyed by MSG_ID and grouped by a
 * CHAT_ID that saveMessage derives from the receive type and the current user. Reads go through
 * queryMessages, which parses the CONTENT JSON into a TipMsg or a CommonMsgContent, then copies
 * state, read flags, sequence and send time from fixed column positions. saveMessage inserts new
 * IDs and calls updateMessage for known ones; the other methods change read flags, send state and
 * sequence data on stored rows. Ordered queries sort by SEND_TIME, with SEQ_ID breaking ties.
 */
package com.iflytek.cloud.im.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.iflytek.cloud.im.core.service.SessionManager;
import com.iflytek.cloud.im.core.util.StringUtil;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.MessageConstant;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.entity.msg.TipMsg;
import com.iflytek.cloud.im.utils.ParseMsg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天消息的本地数据库操作
 */
public class MessageStore {
	private Context context;

	public MessageStore(Context context) {
		this.context = context;
	}

	/**
	 * 查找某条聊天会话下所有的消息
	 */
	public ArrayList<MessageContent> getMessagesByChat(String chatId)
			throws SQLiteException {
		// chatId goes into the SQL text after StringUtil.escapeStringForSql; the result runs
		// oldest to newest.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ")
				.append("local_msg_tb")
				.append(" WHERE ")
				.append("CHAT_ID")
				.append("='")
				.append(StringUtil.escapeStringForSql(chatId))
				.append("'")
				.append(" ORDER BY ")
				.append("SEND_TIME")
				.append(" ASC, ")
				.append("SEQ_ID")
				.append(" ASC");
		return queryMessages(sql.toString());
	}

	/**
	 * 加载聊天会话内startMsg之前的消息，按时间和序号降序，最多pageSize条
	 */
	public ArrayList<MessageContent> getMessagesBefore(String chatId,
			int pageSize, MessageContent startMsg) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ")
				.append("local_msg_tb")
				.append(" WHERE ")
				.append("CHAT_ID")
				.append("='")
				.append(StringUtil.escapeStringForSql(chatId))
				.append("'");
		// Without a start message this returns the newest pageSize messages of the chat; with one,
		// only messages whose SEQ_ID is below the start message's are taken. Either way the list
		// runs most recent first, so with pageSize 20 and a start SEQ_ID of 100 it holds up to 20
		// messages with SEQ_ID below 100.
		if (startMsg == null) {
			sql.append(" ORDER BY ")
					.append("SEND_TIME")
					.append(" DESC, ").append("SEQ_ID")
					.append(" DESC").append(" LIMIT ").append(pageSize);
		} else {
			sql.append(" AND ")
					.append("SEQ_ID").append("<")
					.append(startMsg.getSeqID())
					.append(" ORDER BY ")
					.append("SEND_TIME")
					.append(" DESC, ").append("SEQ_ID")
					.append(" DESC").append(" LIMIT ").append(pageSize);
		}

		return queryMessages(sql.toString());
	}

	/**
	 * 查找某会话的未读消息
	 */
	public ArrayList<MessageContent> getUnreadMessages(String chatId)
			throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append("local_msg_tb");
		// STATUS 0 is the unread flag that markChatRead and markReadUpTo set to 1.
		sql.append(" WHERE ").append("STATUS").append("=0");
		sql.append(" AND ").append("CHAT_ID").
				append("='").append(StringUtil.escapeStringForSql(chatId)).append("'");
		sql.append(" ORDER BY ").append("SEND_TIME").append(" ASC, ")
				.append("SEQ_ID").append(" ASC");
		return queryMessages(sql.toString());
	}

	/**
	 * 查找某会话的最后一条消息
	 * 
	 * @return 最后一条信息
	 */
	public MessageContent getLastMessage(String chatId) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append("local_msg_tb");
		sql.append(" WHERE ").append("CHAT_ID").
				append("='").append(StringUtil.escapeStringForSql(chatId)).append("'");
		// Newest first with LIMIT 1, so the single row is the latest message; an empty chat gives
		// null.
		sql.append(" ORDER BY ").append("SEND_TIME").append(" DESC, ")
				.append("SEQ_ID").append(" DESC");
		sql.append(" LIMIT ").append(1);

		ArrayList<MessageContent> contents = queryMessages(sql.toString());
		return contents.size() > 0 ? contents.get(0) : null;
	}

	/**
	 * 通过消息ID找到消息
	 */
	public MessageContent findMessage(String msgId) {
		MessageContent content = null;
		// hasMessage runs first, so a missing ID returns null without building the inline query;
		// the ID is quoted by doubling single quotes.
		if (hasMessage(msgId)) {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT * FROM ").append("local_msg_tb");
			// 转义单引号，避免拼接SQL时被注入
			sql.append(" WHERE ").append("MSG_ID").
					append("='").
					append(String.valueOf(msgId).replace("'", "''")).append("'");
			ArrayList<MessageContent> contents = queryMessages(sql.toString());
			content = contents.size() > 0 ? contents.get(0) : null;
		}
		return content;
	}
	
	/**
	 * GROUP BY makes each chat ID appear once; no ORDER BY is given.
	 */
	public List<String> getAllChatIds() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT CHAT_ID FROM ").append("local_msg_tb")
			.append(" GROUP BY ").append("CHAT_ID");

		Cursor cursor = ImDatabaseHelper.getInstance().rawQuery(sql.toString());
		List<String> chatIds = new ArrayList<String>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			chatIds.add(cursor.getString(0));
			cursor.moveToNext();
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return chatIds;
	}

	/**
	 * Column 4 holds the message JSON, 1 the send time, 6 the read flag, 7 the send state, 8 the
	 * sequence number and 9 the other-side read flag. A nonzero tipType in the JSON makes the row
	 * a TipMsg, otherwise a CommonMsgContent; only the latter receives the other-side read flag.
	 */
	private ArrayList<MessageContent> queryMessages(String sql) {
		ArrayList<MessageContent> messages = new ArrayList<MessageContent>();
		Cursor cursor = ImDatabaseHelper.getInstance().rawQuery(sql.toString());
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			try {
				JSONObject message = new JSONObject(cursor.getString(4));
				int state = cursor.getInt(7);
				int hasRead = cursor.getInt(6);
				long seqId = cursor.getLong(8);
				int otherSideRead = cursor.getInt(9);
				long sendTime = cursor.getLong(1);
				if (message.optInt("tipType") != 0) {
					TipMsg tipMsg = ParseMsg.parse2TipMsg(cursor.getString(4));
					tipMsg.setState(state);
					tipMsg.setHasRead(hasRead);
					tipMsg.setSeqID(seqId);
					tipMsg.setSendTime(sendTime);
					messages.add(tipMsg);
				} else {
					CommonMsgContent commContent = ParseMsg
							.parse2CommonContent(cursor.getString(4));
					commContent.setState(state);
					commContent.setHasRead(hasRead);
					commContent.setSeqID(seqId);
					commContent.setOtherSideRead(otherSideRead);
					commContent.setSendTime(sendTime);
					messages.add(commContent);
				}
			} catch (JSONException e) {
				// A row whose content is not valid JSON is skipped and the loop goes on with the
				// next one.
				e.printStackTrace();
			}
			cursor.moveToNext();
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return messages;
	}

	/**
	 * 保存消息，已存在时更新
	 */
	public boolean saveMessage(MessageContent content) {
		ContentValues values = new ContentValues();
		values.put("MSG_ID", content.getCMsgID());
		values.put("SEND_TIME",
				content.getSendTime());
		values.put("REC_TYPE", content.getRecvType());

		// CHAT_ID is the conversation partner: a group message uses the group receiver, a message
		// sent by the current user uses the receiver, and any other uses the sender. So if user A
		// sends to B, on A's side the chat is B, and B's reply is again filed under B.
		if (content.getRecvType() == MessageConstant.MESSAGE_CONTENT_RECEIVE_TYPE_GROUP) {
			values.put("CHAT_ID",
					content.getReceiver());
		} else if (content.getSender().equals(SessionManager.getCurrentUserId())) {
			values.put("CHAT_ID", content.getReceiver());
		} else {
			values.put("CHAT_ID", content.getSender());
		}

		values.put("SENDER",
				content.getSender());
		values.put("STATUS",
				content.getHasRead());
		values.put("STATE", content.getState());
		values.put("SEQ_ID", content.getSeqID());
		values.put("OTHER_SIDE_READED", content.getOtherSideRead());
		// CONTENT is only set for CommonMsgContent and TipMsg; other content types are saved
		// without it.
		if (content instanceof CommonMsgContent) {
			values.put("CONTENT",
					content.local2String());
		} else if (content instanceof TipMsg) {
			values.put("CONTENT",
					content.local2String());
		}

		boolean succeddOrNot = false;
		// A known MSG_ID is updated instead of inserted, so saving the same message twice keeps
		// one row.
		if (!hasMessage(content.getCMsgID())) {
			succeddOrNot = (int) ImDatabaseHelper
					.getInstance()
					.insert("local_msg_tb", null, values) > -1;
		} else {
			succeddOrNot = updateMessage(content);
		}

		return succeddOrNot;
	}

	/**
	 * 更新消息的序号、发送时间和状态
	 */
	public boolean updateMessageInfo(String msgId, long seqId, long sendTime,
			int msgState) {
		// Overwrites sequence, send time and state for one message; an unknown ID updates no rows
		// yet still returns true.
		ContentValues values = new ContentValues();
		values.put("SEQ_ID", seqId);
		values.put("SEND_TIME", sendTime);
		values.put("STATE", msgState);
		boolean succeddOrNot = ImDatabaseHelper.getInstance().update(
				"local_msg_tb",
				values,
				"MSG_ID=?", new String[] { msgId }) > -1;
		return succeddOrNot;
	}

	/** 
	 * 把STATE为1的消息的STATE重置为0
	 * */ 
	public boolean resetSendingMessages() {
		// Every message whose STATE is 1 goes back to 0; the result is true even when none
		// matched.
		ContentValues values = new ContentValues();
		values.put("STATE",
				0);
		boolean succeddOrNot = ImDatabaseHelper.getInstance().update(
				"local_msg_tb",
				values,
				"STATE=?",
				new String[] { "1" }) > -1;
		return succeddOrNot;

	}

	/**
	 * 更新消息
	 */
	private boolean updateMessage(MessageContent content) {
		// Repeats saveMessage's CHAT_ID rule so the stored chat follows the message's current
		// sender and receiver; OTHER_SIDE_READED is not part of this update, so a stored
		// other-side read flag survives a resave.
		ContentValues values = new ContentValues();
		values.put("SEND_TIME",
				content.getSendTime());
		values.put("REC_TYPE", content.getRecvType());
		if (content.getRecvType() == MessageConstant.MESSAGE_CONTENT_RECEIVE_TYPE_GROUP) {
			values.put("CHAT_ID",
					content.getReceiver());
		} else if (content.getSender().equals(SessionManager.getCurrentUserId())) {
			values.put("CHAT_ID", content.getReceiver());
		} else {
			values.put("CHAT_ID", content.getSender());
		}
		if (content instanceof CommonMsgContent) {
			values.put("CONTENT",
					content.local2String());
		} else if (content instanceof TipMsg) {
			values.put("CONTENT",
					content.local2String());
		}
		values.put("SENDER",
				content.getSender());
		values.put("STATUS",
				content.getHasRead());
		values.put("STATE", content.getState());
		values.put("SEQ_ID", content.getSeqID());
		boolean succeddOrNot = ImDatabaseHelper.getInstance().update(
				"local_msg_tb",
				values,
				"MSG_ID=?",
				new String[] { content.getCMsgID() }) > -1;
		return succeddOrNot;
	}

	/**
	 * The ID is bound as a query argument; the result is true when at least one row matches.
	 */
	public boolean hasMessage(String msgId) {
		Cursor cursor = ImDatabaseHelper.getInstance().query(
				"local_msg_tb", 
				null, 
				"MSG_ID=?", 
				new String[] { msgId },
				null, 
				null, 
				null);
		boolean result = cursor.getCount() > 0;
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return result;
	}
	
	/**
	 * 根据消息ID删除数据库中保存的消息
	 */
	public boolean deleteMessage(String msgId) {
		return ImDatabaseHelper.getInstance().delete(
				"local_msg_tb",
				"MSG_ID=?",
				new String[] { msgId }) > 0;
	}
	
	/**
	 * 根据会话ID删除数据库中保存的消息
	 */
	public boolean deleteChatMessages(String chatId) {
		return ImDatabaseHelper.getInstance().delete(
				"local_msg_tb",
				"CHAT_ID=?",
				new String[] { chatId }) > 0;
	}

	/**
	 * 根据消息ID修改消息状态，消息不存在时返回false
	 */
	public boolean updateMessageState(String msgId, int newState) {
		// The existence check makes a missing ID return false, where the other update methods
		// would return true.
		if (hasMessage(msgId)) {
			ContentValues values = new ContentValues();
			values.put("STATE", newState);
			int rows = ImDatabaseHelper.getInstance().update("local_msg_tb",
					values,
					"MSG_ID=?",
					new String[] { msgId });
			boolean succeddOrNot = rows > -1;
			return succeddOrNot;
		} else {
			return false;
		}
	}

	/**
	 * 设置某会话的消息全部为已读
	 */
	public boolean markChatRead(String chatId) {
		ContentValues values = new ContentValues();
		values.put("STATUS", 1);
		int rows = ImDatabaseHelper.getInstance().update(
				"local_msg_tb",
				values,
				"CHAT_ID=?",
				new String[] { chatId });
		boolean succeddOrNot = rows > -1;
		return succeddOrNot;
	}
	/**
	 * 将本会话中序号不大于seqId的消息设为已读
	 */
	public boolean markReadUpTo(String chatId,long seqId){
		// seqId is bound as its decimal text; every message of the chat with SEQ_ID up to and
		// including it becomes read, so seqId 50 marks rows with SEQ_ID 50 and below but not 51.
		ContentValues values = new ContentValues();
		values.put("STATUS", 1);
		int rows = ImDatabaseHelper.getInstance().update(
				"local_msg_tb",
				values,
				"CHAT_ID=? AND " + "SEQ_ID<=?",
				new String[] { chatId,seqId + ""});
		boolean succeddOrNot = rows > -1;
		return succeddOrNot;
	}
	/**
	 * 标记对方的已读序号
	 * */
	public boolean markOtherSideRead(String chatId,long seqId){
		ContentValues values = new ContentValues();
		values.put("OTHER_SIDE_READED", 1);
		// Only rows of the chat with SEQ_ID up to seqId, STATE 2 and OTHER_SIDE_READED still 0 are
		// set; rows already marked are left as they are.
		int rows = ImDatabaseHelper.getInstance().update(
				"local_msg_tb",
				values,
				"CHAT_ID=? AND " + 
				"SEQ_ID<=? AND " + 
				"STATE=" +  2 + " AND " + 
				"OTHER_SIDE_READED=0",
				new String[] { chatId, seqId + ""});
		boolean succeddOrNot = rows > -1;
		return succeddOrNot;
	}
}
