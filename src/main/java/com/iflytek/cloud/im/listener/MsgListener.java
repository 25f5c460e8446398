/*
 * Callback that is handed a single MessageContent message.
 */
package com.iflytek.cloud.im.listener;

import com.iflytek.cloud.im.entity.msg.MessageContent;

public interface MsgListener {
    void onMsg(MessageContent msg);


}
