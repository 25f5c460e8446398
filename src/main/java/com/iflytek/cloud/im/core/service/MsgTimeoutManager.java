/*
 * Keeps one DelayedMsgTask per message in a map, so the message's listener fires after a delay
 * unless it is cancelled first. schedule starts a task and records it; cancel and cancelByMsgId
 * remove a task and interrupt it. clear empties the map. init must run before any other method,
 * because each of them locks the map it creates.
 */
package com.iflytek.cloud.im.core.service;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.cloud.im.entity.msg.MessageContent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MsgTimeoutManager {

	public interface TimeoutListener {
		void onTimeout(MessageContent msg);
	}

	private HashMap<MessageContent, DelayedMsgTask> pendingMap;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public void init() {
		pendingMap = new HashMap<MessageContent, DelayedMsgTask>(20);
	}

	public void clear() {
		synchronized (pendingMap) {
			// Entries are dropped without cancelling their tasks, so timers already running can
			// still fire their listeners.
			pendingMap.clear();
			pendingMap.notifyAll();
		}
	}

	public void schedule(final MessageContent msg, final long delay,
			final TimeoutListener listener) {
		synchronized (pendingMap) {
			DelayedMsgTask t = new DelayedMsgTask(delay, msg, listener);
			// The map is keyed by the message object itself, so lookups depend on MessageContent's
			// equals and hashCode.
			pendingMap.put(msg, t);
			t.start();
			pendingMap.notify();
		}
	}

	public void cancel(MessageContent msg) {
		synchronized (pendingMap) {
			// A message with no pending task (already cancelled or cleared) has nothing to cancel.
			DelayedMsgTask t = pendingMap.remove(msg);
			if (t != null)
				t.cancel();
		}
	}
	
	public void cancelByMsgId(String cmsgId){
		synchronized (pendingMap) {
			Iterator<Map.Entry<MessageContent, DelayedMsgTask>> iterator = pendingMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<MessageContent, DelayedMsgTask> entry = iterator.next();
				// Matches on the client message id and stops at the first match; the iterator is
				// not advanced after the removal.
				if(cmsgId.equals(entry.getKey().getCMsgID())){
					pendingMap.get(entry.getKey()).cancel();
					pendingMap.remove(entry.getKey());
					break;
				}
			}
		}
	}
}
