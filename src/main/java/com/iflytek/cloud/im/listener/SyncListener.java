/*
 * Callback receiving MessageContent messages in a batch, or a failure text and code.
 */
package com.iflytek.cloud.im.listener;

import com.iflytek.cloud.im.entity.msg.MessageContent;

public interface SyncListener {
    void onMessages(MessageContent... message);



    void onFailed(String msg, int code);
}
