/*
 * Models a chat group. A group is built from explicit values or parsed from a JSON object in one
 * of two shapes, then read and changed through getters and setters. The wrapped shape, with an
 * "info" object, fills the member and manager lists but leaves size at 0. The flat shape fills
 * size and starts both lists empty. Announcement and description stay null unless a non-empty
 * string is supplied.
 */
package com.iflytek.cloud.im.entity.group;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group {

	/**
	 * JSON key names for group payloads. The parsing constructor uses its own literals, including
	 * lowercase "maxusers" rather than MAXUSERS, so renaming these constants does not change what
	 * is parsed.
	 */
	public static final String MSG = "msg";
	public static final String GID = "gid";
	public static final String GNAME = "gname";
	public static final String OPER = "oper";
	public static final String MEMBERS = "members";
	public static final String INVITER = "inviter";
	public static final String INVITEE = "invitee";
	public static final String OWNER = "owner";
	public static final String MANAGERS = "managers";
	public static final String SIZE = "size";
	public static final String TYPE = "type";
	public static final String APPLICANT = "applicant";
	public static final String MAXUSERS = "maxUsers";
	public static final String ANNOUNCEMENT = "announcement";
	public static final String DESCRIBE = "describe";

	private String gName;
	private String gid;
	private int type;
	private String owner;
	private List<String> members;
	private List<String> managers;
	private int maxUsers;
	private String announcement;
	private String describe;
	private int size;

	public Group() {
	}

	/**
	 * The lists are stored as given rather than copied, so later changes to the caller's lists
	 * show through this group. An empty announcement or describe leaves that field null, and a
	 * size of 0 is skipped, which leaves it 0 as before.
	 */
	public Group(String gName, String gid, int type, String owner,
				 List<String> members, List<String> managers, int maxUsers,
				 String announcement, String describe, int size) {
		this.gName = gName;
		this.gid = gid;
		this.type = type;
		this.owner = owner;
		this.members = members;
		this.managers = managers;
		this.maxUsers = maxUsers;
		if (!TextUtils.isEmpty(announcement))
			this.announcement = announcement;
		if (!TextUtils.isEmpty(describe))
			this.describe = describe;
		if (size != 0)
			this.size = size;
	}

	/**
	 * Missing keys read through optString become "" and through optInt become 0, so a payload
	 * lacking gid yields gid "" rather than null.
	 */
	public Group(JSONObject object){

		if (object.has("info")) {
			List<String> members = new ArrayList<String>();
			List<String> managers = new ArrayList<String>();
			JSONObject infoObj = null;
			// A JSONException part way through is only printed. Fields read before the failure
			// keep their values and the rest stay at their defaults. Each list is assigned only
			// after its loop finishes, so a list whose loop failed stays null.
			try {
				infoObj = object.getJSONObject("info");
				gName = infoObj.optString("gname");
				gid = infoObj.optString("gid");
				type = infoObj.optInt("type");
				owner = infoObj.optString("owner");
				maxUsers = infoObj.optInt("maxusers");
				String announcement = infoObj.optString("announcement");
				if (!TextUtils.isEmpty(announcement))
					this.announcement = announcement;
				String describe = infoObj.optString("describe");
				if (!TextUtils.isEmpty(describe))
					this.describe = describe;

				JSONArray memberArray = infoObj.optJSONArray("members");
				JSONArray managerArray = infoObj.optJSONArray("managers");
				// A missing or non-array members or managers key leaves that list null in this
				// shape, unlike the flat shape, which always sets empty lists.
				if (memberArray != null) {
					int size = memberArray.length();
					for (int i = 0; i < size; i++)
						members.add(memberArray.getString(i));
					this.members = members;
				}
				if (managerArray != null) {
					int size = managerArray.length();
					for (int i = 0; i < size; i++)
						managers.add(managerArray.getString(i));
					this.managers = managers;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			gid = object.optString("gid");
			gName = object.optString("gname");
			owner = object.optString("owner");
			maxUsers = object.optInt("maxusers");
			size = object.optInt("size");
			type = object.optInt("type");
			members = new ArrayList<String>();
			managers = new ArrayList<String>();
		}
	}

	public String getgName() {
		return gName;
	}

	public void setgName(String gName) {
		this.gName = gName;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * getMemeber and setMemeber read and write the members list itself rather than a copy, so
	 * changing the returned list changes the group.
	 */
	public List<String> getMemeber() {
		return members;
	}

	public void setMemeber(List<String> members) {
		this.members = members;
	}

	public List<String> getManagers() {
		return managers;
	}

	public void setManagers(List<String> managers) {
		this.managers = managers;
	}

	public int getMaxUsers() {
		return maxUsers;
	}

	public void setMaxUsers(int maxUsers) {
		this.maxUsers = maxUsers;
	}

	public String getAnnouncement() {
		return announcement;
	}

	public void setAnnouncement(String announcement) {
		this.announcement = announcement;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
