/*
 * Process-wide singleton holding what the client needs to connect: account, password, socket type,
 * host and port, plus the reconnect flag. Fields are volatile, so values set on the main thread
 * are seen by the event-loop threads. IMClient.connect reads host and port when it is called, so
 * they must be set before it; connect sets reconnect when it replaces an open channel, and
 * loginOut clears it.
 */
package com.im.client.compoment;

/**
 * 连接参数：登录账号、密码、通道类型、服务端地址，以及下次连接是否为断线重连
 */
public class ConnectionParameter {

    private volatile String from;
    private volatile String password;
    private volatile int socketType;
    private volatile boolean reconnect;
    private volatile String host = "localhost";
    /**
     * Defaults to localhost:9999 until setHost and setPort are called.
     */
    private volatile int port = 9999;

    private ConnectionParameter() {
    }

    private static class ConnectionParameterHolder {
        public static ConnectionParameter connectionParameter = new ConnectionParameter();
    }

    public static ConnectionParameter getInstance() {
        return ConnectionParameterHolder.connectionParameter;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getSocketType() {
        return socketType;
    }

    public void setSocketType(int socketType) {
        this.socketType = socketType;
    }

    public boolean isReconnect() {
        return reconnect;
    }

    public void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
