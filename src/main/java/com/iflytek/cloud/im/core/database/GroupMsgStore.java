/*
 * Reads and writes group notification rows in local_group_msg_tb through the shared
 * ImDatabaseHelper instance, turning each row's CONTENT text back into a GroupMsgContent with
 * ParseMsg. saveGroupMsg checks hasGroupMsg first, so it inserts only message IDs not yet stored.
 * The mark methods then change HANDLE_STATUS or STATUS on rows already there. The list queries
 * share queryGroupMsgs, which reads columns by position, so the table's column order is part of
 * the contract.
 */
package com.iflytek.cloud.im.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupMsgContent;
import com.iflytek.cloud.im.utils.ParseMsg;

import java.util.ArrayList;

/**
 * 群通知消息的本地数据库操作
 */
public class GroupMsgStore{
	private Context context;
	public GroupMsgStore(Context context) {
		this.context = context;
	}

	/**
	 * 查询所有的群消息
	 */
	public ArrayList<GroupMsgContent> getAllGroupMsgs() throws SQLiteException {
		// Newest first: a later SEND_TIME comes first, and SEQ_ID breaks ties between messages
		// with the same time.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append("local_group_msg_tb");
		sql.append(" ORDER BY ").append("SEND_TIME").append(" DESC, ")
		.append("SEQ_ID").append(" DESC");
		return queryGroupMsgs(sql.toString());
	}


	/**
	 * 获取最后一条收到的群消息
	 */
	public GroupMsgContent getLastGroupMsg(){
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append("CONTENT").append(",")
		.append("MSG_TYPE");
		sql.append(" FROM ").append("local_group_msg_tb");
		sql.append(" ORDER BY ").append("SEND_TIME").append(" ASC, ")
		.append("SEQ_ID").append(" ASC");
		// The query sorts oldest to newest and only the last row is read, so the result is the
		// message with the greatest SEND_TIME, and among equal times the greatest SEQ_ID.
		Cursor cursor = ImDatabaseHelper.getInstance().rawQuery(sql.toString());
		GroupMsgContent msg = null;
		// An empty table gives null.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToLast();
			msg = ParseMsg.parse2GroupMsgContent(
					cursor.getString(0), cursor.getInt(1));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return msg;
	}

	/**
	 * Reads column 4 as the serialized content and column 5 as the type, then copies column 6 into
	 * the read flag and column 9 into the handle status; the caller's SQL must select all columns
	 * in table order for these positions to hold.
	 */
	private ArrayList<GroupMsgContent> queryGroupMsgs(String sql) {
		ArrayList<GroupMsgContent> messages = new ArrayList<GroupMsgContent>();
		Cursor cursor = ImDatabaseHelper.getInstance().rawQuery(sql.toString());
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			GroupMsgContent content = ParseMsg
					.parse2GroupMsgContent(cursor.getString(4), cursor.getInt(5));
			content.setgMsgType(cursor.getInt(5));
			content.setHasRead(cursor.getInt(6));
			content.setHandleStatus(cursor.getInt(9));
			messages.add(content);
			cursor.moveToNext();
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return messages;
	}

	/**
	 * 保存群消息
	 */
	public boolean saveGroupMsg(GroupMsgContent content){
		ContentValues values = new ContentValues();
		values.put("MSG_ID", content.getCMsgID());
		values.put("SEND_TIME", content.getSendTime());
		values.put("RECV_TYPE", content.getRecvType());
		values.put("SENDER",
				content.getSender());
		values.put("STATUS",
				content.getHasRead());
		values.put("SEQ_ID", content.getSeqID());
		values.put("RECEIVER", content.getReceiver());
		values.put("MSG_TYPE", content.getgMsgType());
		values.put(
				"HANDLE_STATUS",
				content.getHandleStatus());
		values.put("CONTENT", content.local2String());

		//判断是否有该消息
		if (hasGroupMsg(content.getCMsgID())) {//已保存过的消息不再保存
			// The values are built before this check, yet nothing is written for a stored ID, so a
			// repeated notification returns false rather than replacing the row.
			return false;
		}

		//没有的话，就直接插入
		int rowId = (int) ImDatabaseHelper.getInstance().insert("local_group_msg_tb", null, values);
		// A row ID of -1 marks a failed insert.
		if (rowId > -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 根据消息ID 判断是否有该消息
	 */
	public boolean hasGroupMsg(String msgId) {
		Cursor cursor = ImDatabaseHelper.getInstance().query(
				"local_group_msg_tb", null,
				"MSG_ID=?",
				new String[] { msgId }, null, null, null);
		boolean result = cursor.getCount() > 0;
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return result;
	}

	/**
	 * 删除所有的群通知消息
	 */
	public boolean deleteAllGroupMsgs() {
		// The clause '1'=? with argument "1" matches every row; the result is true only when at
		// least one row was removed, so an empty table gives false.
		return ImDatabaseHelper.getInstance().delete(
				"local_group_msg_tb",
				"'1'=?",
				new String[] { "1" }) > 0;
	}


	/**
	 * Sets HANDLE_STATUS to 1 for the given message; markRejected and markIgnored do the same with
	 * 2 and 3. Any non-negative row count, including 0 when no row has that ID, returns true.
	 */
	public boolean markAccepted(String groupMsgId) {
		ContentValues values = new ContentValues();
		values.put("HANDLE_STATUS",
				1);
		int rows = ImDatabaseHelper.getInstance().update("local_group_msg_tb",
				values, "MSG_ID=?",
				new String[] { groupMsgId });
		boolean succeddOrNot = rows > -1;
		return succeddOrNot;
	}


	public boolean markRejected(String groupMsgId) {
		ContentValues values = new ContentValues();
		values.put("HANDLE_STATUS",
				2);
		int rows = ImDatabaseHelper.getInstance().update("local_group_msg_tb",
				values, "MSG_ID=?",
				new String[] { groupMsgId });
		boolean succeddOrNot = rows > -1;
		return succeddOrNot;
	}


	public boolean markIgnored(String groupMsgId) {
		ContentValues values = new ContentValues();
		values.put("HANDLE_STATUS",
				3);
		int rows = ImDatabaseHelper.getInstance().update("local_group_msg_tb",
				values, "MSG_ID=?",
				new String[] { groupMsgId });
		boolean succeddOrNot = rows > -1;
		return succeddOrNot;
	}

	/**
	 * 把未读消息的状态设置成已读
	 */
	public boolean markAllRead() {
		// Only rows whose STATUS is still 0 change to 1; as with the mark methods, zero matching
		// rows still returns true.
		ContentValues values = new ContentValues();
		values.put("STATUS", 1);
		int rows = ImDatabaseHelper.getInstance().update("local_group_msg_tb",
				values, "STATUS=?",
				new String[] { "0" });
		boolean succeddOrNot = rows > -1;
		return succeddOrNot;
	}

	/**
	 * 查询未读的群消息
	 */
	public ArrayList<GroupMsgContent> getUnreadGroupMsgs() throws SQLiteException {
		// Unlike getAllGroupMsgs, unread messages come oldest first.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append("local_group_msg_tb");
		sql.append(" WHERE ").append("STATUS").append("=0");
		sql.append(" ORDER BY ").append("SEND_TIME").append(" ASC, ")
		.append("SEQ_ID").append(" ASC");
		return queryGroupMsgs(sql.toString());
	}
}
