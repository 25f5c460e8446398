/*
 * Supplies empty implementations of every ConnectionListener callback, so subclasses such as
 * IMConnection and ReconnectionManager override only the events they handle.
 */
package com.iflytek.cloud.im.core.connection;

public class ConnectionAdapter implements ConnectionListener{
    @Override
    public void onConnectionClosing() {

    }

    @Override
    public void onConnectionClosed() {

    }

    @Override
    public void onConnectionClosedOnError(Exception e) {

    }

    @Override
    public void onConnectionSuccessful() {

    }

    @Override
    public void onReconnectionFailed(Exception e) {

    }
}
