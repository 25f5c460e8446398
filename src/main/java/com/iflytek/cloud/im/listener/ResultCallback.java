/*
 * Generic callback delivering either a result value or an integer error code.
 */
package com.iflytek.cloud.im.listener;

public interface ResultCallback<T> {
    void onSuccess(T result);
    void onError(int code);
}
