/*
 * Connection settings. client selects which side Socket starts; defaults are port 20000, a 500 ms
 * reconnect delay and a 5 s login timeout.
 */
package com.ellevel.socket;

import lombok.Data;

@Data
public class SocketConfig<T extends AuthorizationInfo> {
    protected boolean client;
    protected String host;
    protected int port = 20000;
    protected int reconnectAfter = 500; //Millisecs
    protected int loginTimeoutInSeconds = 5;
    protected T authorization;
}
