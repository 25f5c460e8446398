/*
 * Holds the host and port a connection was asked to use; the token is always null, because the
 * only constructor passes null to the private setter.
 */
package com.iflytek.cloud.im.core.connection;

/**
 *连接配置
 */
public class ConnectionConfiguration {
    private final String TAG = "ConnectionConfiguration";

    private String host;
    private int port;
    private String token;

    public ConnectionConfiguration(String host, int port)
    {
        setConnectionParams(host, port, null);
    }
    private void setConnectionParams(String host, int port, String token)
    {
        this.host = host;
        this.port = port;
        this.token = token;
    }

}
