/*
 * Plain user record holding uid, name, props and icon strings. It is filled either by the
 * four-argument constructor or by the empty constructor plus setters, and no value is checked, so
 * any field may be null.
 */
package com.iflytek.cloud.im.entity;

public class User {
	private String uid;
	private String name;
	private String props;
	private String icon;

	public User(){
		
	}
	public User(String uid, String name, String props, String icon) {
		this.uid = uid;
		this.name = name;
		this.props = props;
		this.icon = icon;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProps() {
		return props;
	}

	public void setProps(String props) {
		this.props = props;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
