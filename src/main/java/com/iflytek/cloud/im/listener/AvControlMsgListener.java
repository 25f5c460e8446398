/*
 * Callback that receives a control message delivered as a plain string.
 */
package com.iflytek.cloud.im.listener;

public interface AvControlMsgListener {
    void onMsg(String msg);
}
