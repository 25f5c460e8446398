/*
 * Holds the settings for one notification through plain getters and setters. getNotification
 * builds a NotificationCompat notification from them, using the title as both ticker and content
 * title.
 */
package com.iflytek.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.Serializable;

public class NotificationItem implements Serializable {
	private static final long serialVersionUID = 8902243270935071752L;

	private long mId;
	private String mDescription;
	private int mIconId;
	private int mFlag;
	private String mTitle;
	private int mDefaults;
	private PendingIntent mPendingIntent;
	private long mWhen;

	public Notification getNotification(Context context) {
		// Auto-cancel is set only when mFlag equals FLAG_AUTO_CANCEL exactly; a combination such
		// as FLAG_AUTO_CANCEL | FLAG_ONGOING_EVENT yields false.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(mIconId).setTicker(mTitle).setDefaults(mDefaults)
				.setWhen(mWhen).setAutoCancel(mFlag == Notification.FLAG_AUTO_CANCEL).setContentTitle(mTitle).setContentText(mDescription);
		// Without a pending intent, one for an empty Intent with request code 0 is created and
		// kept in the field, so getPendingIntent returns it afterwards.
		if (null == mPendingIntent) {
			mPendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
		}

		builder.setContentIntent(mPendingIntent);
		return builder.build();
	}

	public void setId(long id) {
		this.mId = id;
	}

	public long getId() {
		return mId;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setFlag(int flag) {
		this.mFlag = flag;
	}

	public int getFlag() {
		return mFlag;
	}

	public void setIconId(int resourceId) {
		this.mIconId = resourceId;
	}

	public int getIconId() {
		return mIconId;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setDefaults(int defaults) {
		this.mDefaults = defaults;
	}

	public int getDefaults() {
		return mDefaults;
	}

	public void setPendingIntent(PendingIntent pintent) {
		this.mPendingIntent = pintent;
	}

	public PendingIntent getPendingIntent() {
		return this.mPendingIntent;
	}

	public void setWhen(long when) {
		this.mWhen = when;
	}

	public long getWhen() {
		return this.mWhen;
	}
}
