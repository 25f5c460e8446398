/*
 * Receives the outcome of a connect attempt that ReconnectionManager starts.
 */
package com.iflytek.cloud.im.core.connection;

/**
 * 重新连接回调
 */
public interface ReconnectCallback {

    public void onSuccess();

    public void onFailure(int erroCode);
}
