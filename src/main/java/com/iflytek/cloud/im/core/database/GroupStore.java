/*
 * Keeps the local group list in local_group_list via ImDatabaseHelper, storing member and manager
 * lists as JSON array text and reading them back in queryGroups. Lookups by ID, including
 * getGroupOwner and getGroupName, go through findGroup and then queryGroups, which maps columns by
 * position. saveGroup inserts a new GID and hands an existing one to updateGroup, which leaves
 * stored fields alone when the new value is empty.
 */
package com.iflytek.cloud.im.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.iflytek.cloud.im.entity.group.Group;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 群组列表的本地数据库操作
 */
public class GroupStore {
	private Context context;

	public GroupStore(Context context) {
		this.context = context;
	}

	/**
	 * 获取所有群列表
	 */
	public List<Group> getAllGroups() {
		List<Group> groups = new ArrayList<Group>();
		String sql = "SELECT * FROM local_group_list";
		groups = queryGroups(sql);
		return groups;
	}

	/**
	 * 获取TYPE为0的群组
	 */
	public List<Group> getGroupsTypeZero() {
		List<Group> groups = new ArrayList<Group>();
		String sql = "SELECT * FROM local_group_list WHERE TYPE=0";
		groups = queryGroups(sql);
		return groups;
	}

	/**
	 * 获取TYPE为1的群组
	 */
	public List<Group> getGroupsTypeOne() {
		List<Group> groups = new ArrayList<Group>();
		String sql = "SELECT * FROM local_group_list WHERE TYPE=1";
		groups = queryGroups(sql);
		return groups;
	}

	/**
	 * 找到特定的群组
	 */
	public Group findGroup(String gid) {
		// The GID is inlined into the SQL with each single quote doubled, so an ID like a'b
		// becomes 'a''b'; a null gid becomes the text null through String.valueOf. Only the first
		// matching row is returned, and null when none match.
		List<Group> groups = new ArrayList<Group>();
		// 转义单引号，避免拼接SQL时被注入
		String sql = "SELECT * FROM local_group_list WHERE GID='"
				+ String.valueOf(gid).replace("'", "''") + "'";
		groups = queryGroups(sql);
		return groups.size() == 0 ? null : groups.get(0);
	}

	/**
	 * 查找群主
	 */
	public String getGroupOwner(String gid) {
		Group group = findGroup(gid);
		return group == null ? null : group.getOwner();
	}

	/**
	 * 根据群id获取群名称
	 */
	public String getGroupName(String gid){
		Group group = findGroup(gid);
		return group == null ? null : group.getgName();
	}

	/**
	 * 保存群组信息，已存在时更新
	 */
	public boolean saveGroup(Group group) {
		// An existing GID turns the save into updateGroup, so the result then follows its rule of
		// needing at least one changed row.
		if (findGroup(group.getGid()) != null) {
			return updateGroup(group);
		}
		ContentValues values = new ContentValues();
		values.put("GID", group.getGid());
		values.put("GNAME", group.getgName());
		values.put("TYPE", group.getType());
		values.put("OWNER", group.getOwner());
		// Lists are stored as JSON array text, for example ["u1","u2"], which parseStringList
		// turns back into a list.
		values.put("MEMBERS",
				new JSONArray(group.getMemeber()).toString());
		values.put("MANAGERS",
				new JSONArray(group.getManagers()).toString());
		values.put("MAXUSERS", group.getMaxUsers());
		values.put("ANNOUNCEMENT", group.getAnnouncement());
		values.put("DESCRIBE", group.getDescribe());
		int rowId = (int) ImDatabaseHelper.getInstance().insert("local_group_list",
				null, values);
		if (rowId > -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 更新群组信息
	 */
	public boolean updateGroup(Group group) {
		ContentValues values = new ContentValues();
		values.put("GNAME", group.getgName());
		values.put("OWNER", group.getOwner());
		values.put("TYPE", group.getType());
		values.put("MAXUSERS", group.getMaxUsers());
		List<String> members = group.getMemeber();
		List<String> managers = group.getManagers();
		// Empty or null member and manager lists, and an empty announcement or description, are
		// left out of the update so the stored values stay; GID is only the match key.
		if (members != null && members.size() != 0) {
			String memberStr = new JSONArray(members).toString();
			values.put("MEMBERS", memberStr);
		}
		if (managers != null && managers.size() != 0) {
			String managerStr = new JSONArray(managers).toString();
			values.put("MANAGERS", managerStr);
		}
		if (!TextUtils.isEmpty(group.getAnnouncement())) {
			values.put("ANNOUNCEMENT", group.getAnnouncement());
		}
		if (!TextUtils.isEmpty(group.getDescribe())) {
			values.put("DESCRIBE", group.getDescribe());
		}
		int rowId = ImDatabaseHelper.getInstance().update("local_group_list",
				values, "GID=?",
				new String[] { group.getGid() });
		// update returns the count of changed rows, so this is false when no row has this GID.
		boolean succeddOrNot = rowId > 0;
		return succeddOrNot;
	}

	/**
	 * 删除群组信息
	 */
	public boolean deleteGroup(String gid) {
		return ImDatabaseHelper.getInstance().delete(
				"local_group_list",
				"GID=?",
				new String[] { gid }) > 0;
	}


	/**
	 * Maps columns 0 to 8 in table order to GID, name, type, owner, members, managers, max users,
	 * announcement and description. If either JSON list column of any row fails to parse, the
	 * method returns an empty list at once, dropping groups already read.
	 */
	public List<Group> queryGroups(String sql) {
		List<Group> groups = new ArrayList<Group>();
		Cursor cursor = ImDatabaseHelper.getInstance().rawQuery(sql);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Group group = new Group();
			group.setGid(cursor.getString(0));
			group.setgName(cursor.getString(1));
			group.setType(cursor.getInt(2));
			group.setOwner(cursor.getString(3));
			List<String> members;
			if ((members = parseStringList(cursor.getString(4))) == null) {
				return new ArrayList<Group>();
			}
			group.setMemeber(members);
			List<String> managers;
			if ((managers = parseStringList(cursor.getString(5))) == null) {
				return new ArrayList<Group>();
			}
			group.setManagers(managers);
			group.setMaxUsers(cursor.getInt(6));
			group.setAnnouncement(cursor.getString(7));
			group.setDescribe(cursor.getString(8));
			groups.add(group);
			cursor.moveToNext();
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return groups;
	}

	/**
	 * 解析JsonArray为String列表，解析失败返回null
	 */
	private List<String> parseStringList(String jsonString) {
		// Each element is cast to String; only JSON parse errors are caught and turned into null.
		List<String> elems;
		try {
			JSONArray array = new JSONArray(jsonString);
			elems = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				elems.add((String) array.get(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			elems = null;
		}
		return elems;
	}
}
