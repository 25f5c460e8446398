/*
 * Abstract callback for a send result, carrying a sequence id on success or an error code on
 * failure.
 */
package com.iflytek.cloud.im.listener;

public abstract class SendMessageCallback<T> {
    public abstract void onSuccess(T result, long seqId);
    public abstract void onFaile(T result, int code);
}
