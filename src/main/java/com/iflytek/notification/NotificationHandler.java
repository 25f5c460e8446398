/*
 * Posts and cancels Android notifications for callers that name each one by a string tag and a
 * long uid. generateId turns each pair into a stable int id, held in a TreeMap keyed by tag + uid.
 * An entry is added on the first post of a pair and dropped when that pair is cancelled or the map
 * is cleared. A shared instance exists only after newInstance is called; getInstance returns null
 * before that. The class also probes default notification text colours once, on first request, by
 * rendering a bare Notification's content view.
 */
package com.iflytek.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.util.device.NotificationHelper;
import com.iflytek.util.log.Logging;

import java.util.Random;
import java.util.TreeMap;

public class NotificationHandler {
	private final static String TAG = NotificationHandler.class.getSimpleName();

	private NotificationManager mNotificationManager;
	private Context mContext;
	/**
	 * Created by the first newInstance call; later calls return it unchanged and ignore their
	 * context argument.
	 */
	private static NotificationHandler mInstance;
	/**
	 * Maps tag + uid to the int id given to NotificationManager.
	 */
	private TreeMap<String, Integer> mNotificationMap;
	private Random mRandom;

	/**
	 * Set after the first colour request, whether or not probing found any colour.
	 */
	private boolean mGetTitleColor;
	private int mDefTitleColor;
	private int mDefContentColor;

	private static final String TEST_NOTIFICATION_CONTENT = "TEST_CONTENT";
	private static final String TEST_NOTIFICATION_TITLE = "TEST_TITLE";
	public static final int UNKNOW_COLOR = 0;

	public NotificationHandler(Context context) {
		mContext = context;

		mRandom = new Random();
		mNotificationMap = new TreeMap<String, Integer>();
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static NotificationHandler newInstance(Context context) {
		if (mInstance == null) {
			mInstance = new NotificationHandler(context);
		}

		return mInstance;
	}

	public static NotificationHandler getInstance() {
		return mInstance;
	}

	/**
	 * Reuses the stored id for the key. Otherwise it starts from the uid cast to int and draws
	 * random ints until no other key holds the value. Example: tag "a", uid 5 gets 5; tag "b", uid
	 * 5 then finds 5 taken and gets a random id.
	 */
	private int generateId(String tag, long id) {
		Integer ret;
		String key = tag + id;
		ret = mNotificationMap.get(key);
		if (ret == null) {
			int nid = (int) id;
			// containsValue scans the whole map, so each new id costs time linear in the number of
			// entries.
			while (mNotificationMap.containsValue(nid)) {
				nid = mRandom.nextInt();
			}

			mNotificationMap.put(key, nid);
			ret = nid;
		}
		return ret;
	}

	public void removeNotificationId(String tag, long id) {
		mNotificationMap.remove(tag + id);
	}

	public void removeAllNotificationId() {
		mNotificationMap.clear();
	}

	public void postNotification(String tag, long uid, int iconResId, Intent resultIntent, Intent pendingIntent, String title, String messageContent) {
		postNotification(tag, uid, iconResId, resultIntent, pendingIntent, title, messageContent, null, false);
	}

	public void postNotification(String tag, long uid, int iconResId, Intent resultIntent, Intent pendingIntent, String title, String messageContent,
			String tickerText) {

		postNotification(tag, uid, iconResId, resultIntent, pendingIntent, title, messageContent, tickerText, false);
	}

	/**
	 * Each post for the same tag and uid reuses one id, so the notification is replaced rather
	 * than stacked.
	 */
	public void postNotification(String tag, long uid, int iconResId, Intent resultIntent, Intent pendingIntent, String title, String messageContent,
			String tickerText, boolean autocancel) {
		if (Logging.isDebugLogging()) {
			Logging.d(TAG, "postNotification");
		}

		int id = generateId(tag, uid);
		Notification notification = NotificationHelper.createNotification(mContext, iconResId, resultIntent, pendingIntent, title, messageContent,
				autocancel, false);
		notification.tickerText = tickerText;
		mNotificationManager.notify(id, notification);
	}

	/**
	 * Differs from postNotification only by passing true as createNotification's last argument and
	 * setting no ticker text.
	 */
	public void postServiceNotification(String tag, long uid, int iconResId, Intent resultIntent, Intent pendingIntent, String title, String messageContent,
			boolean autocancel) {

		if (Logging.isDebugLogging()) {
			Logging.d(TAG, "postNotification");
		}

		int id = generateId(tag, uid);
		Notification notification = NotificationHelper.createNotification(mContext, iconResId, resultIntent, pendingIntent, title, messageContent,
				autocancel, true);
		mNotificationManager.notify(id, notification);
	}

	public void cancelNotification(String tag, long uid) {
		if (Logging.isDebugLogging()) {
			Logging.d(TAG, "cancelNotification id = " + uid);
		}

		// generateId adds an entry if the pair was never posted, and the removal below drops it
		// again. Exceptions from cancel are ignored so the entry is still removed.
		try {
			mNotificationManager.cancel(generateId(tag, uid));
		} catch (Exception e) {
		}
		removeNotificationId(tag, uid);
	}

	/**
	 * Uses uid itself as the notification id instead of the mapped one, and removes the map entry
	 * whose key is tag alone.
	 */
	public void cancelNotificationFormMap(String tag, long uid) {
		if (Logging.isDebugLogging()) {
			Logging.d(TAG, "cancelNotification id = " + uid);
		}

		mNotificationManager.cancel((int) uid);
		mNotificationMap.remove(tag);

	}

	public void cancelAllNotifications() {
		if (Logging.isDebugLogging()) {
			Logging.d(TAG, "cancelAllNotifications");
		}

		// Clears the map before cancelling, so ids start again from the uid values on later posts.
		removeAllNotificationId();
		mNotificationManager.cancelAll();
	}

	public int getDefNotificationTitleColor() {
		if (!mGetTitleColor) {
			getNotificationColor();
			mGetTitleColor = true;
		}
		return mDefTitleColor;
	}

	/**
	 * Shares the flag with the title getter, so one probe fills both colours.
	 */
	public int getDefNotificationContentColor() {
		if (!mGetTitleColor) {
			getNotificationColor();
			mGetTitleColor = true;
		}
		return mDefContentColor;
	}

	/**
	 * Any exception, such as a bare Notification with no content view, is swallowed. The colours
	 * then keep their earlier values, 0 (UNKNOW_COLOR) by default.
	 */
	private void getNotificationColor() {
		try {
			Notification n = new Notification();
			LinearLayout layout = new LinearLayout(mContext);
			ViewGroup view = (ViewGroup) n.contentView.apply(mContext, layout);
			getTextColor(view);
		} catch (Exception e) {

		}
	}

	/**
	 * Walks the view tree depth first, taking the default colour of each TextView whose text
	 * equals the test title or content; a later match overwrites an earlier one.
	 */
	private void getTextColor(ViewGroup view) {
		int childCount = view.getChildCount();
		for (int i = 0; i < childCount; i++) {
			if (view.getChildAt(i) instanceof TextView) {
				TextView tv = (TextView) view.getChildAt(i);
				String contentStr = tv.getText().toString();
				if (TEST_NOTIFICATION_TITLE.equals(contentStr)) {
					mDefTitleColor = tv.getTextColors().getDefaultColor();
				} else if (TEST_NOTIFICATION_CONTENT.equals(contentStr)) {
					mDefContentColor = tv.getTextColors().getDefaultColor();
				}
			} else if (view.getChildAt(i) instanceof ViewGroup) {
				getTextColor((ViewGroup) view.getChildAt(i));
			}
		}
	}

	/**
	 * Returns the live map, so changes made by callers alter which ids generateId hands out.
	 */
	public TreeMap<String, Integer> getNotificationsMap() {
		return mNotificationMap;
	}
}
