package com.iflytek.cloud.im.core.connection;

/**
 * Connection lifecycle callbacks. IMConnection forwards each event to every registered listener.
 */
public interface ConnectionListener {

    /**
     * 连接正在关闭中
     */
    void onConnectionClosing();

    /**
     * 连接已关闭
     */
    void onConnectionClosed();

    /**
     * 连接意外关闭
     *
     * @param e  意外关闭产生的错误
     */
    void onConnectionClosedOnError(Exception e);

    /**
     * 连接成功
     */
    void onConnectionSuccessful();

    /**
     * 重新连接失败
     *
     * @param e  重连失败产生的错误
     */
    void onReconnectionFailed(Exception e);
}
