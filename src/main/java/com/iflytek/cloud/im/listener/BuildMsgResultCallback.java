/*
 * Generic callback reporting either a built value, or a message id with an error code.
 */
package com.iflytek.cloud.im.listener;

public interface BuildMsgResultCallback<T> {
    void onSuccess(T build);
    void onError(Object msgId, int code);
}
