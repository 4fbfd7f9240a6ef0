/*
 * Client side of the login exchange. When the channel becomes active it writes the configured
 * credentials. A positive IAuthenticationResponse marks the connection authenticated, reports the
 * register marker and then writes each queued startup message. A negative response closes the
 * channel, and every other message takes the base class route.
 */
package com.ellevel.socket;

import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientInboundHandler extends InboundHandler {
    private static final Logger log = LoggerFactory.getLogger(ClientInboundHandler.class);
    private final List<Object> sendWhenConnect;

    public ClientInboundHandler(List<Object> sendWhenConnect, AuthorizationInfo authorizationInfo, MessageHandler messageHandler, int loginTimeout) {
        super(authorizationInfo, messageHandler, loginTimeout);
        this.sendWhenConnect = sendWhenConnect;
    }


    @Override
    protected void channelActiveStart(ChannelHandlerContext ctx) {
        // Without credentials nothing is sent and the base timer never closes the channel.
        // isAuthenticated still stays false, so every later message is discarded.
        if (authorizationInfo != null) {
            log.warn("authenticating... {}", ctx.channel().id());
            ctx.writeAndFlush(authorizationInfo);
        }
    }

    @Override
    protected void loginTimeOutHandler(ChannelHandlerContext ctx) {
        log.error("timeout for receiving login response {}", ctx.channel().id());
    }

    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof IAuthenticationResponse) {
            if (((IAuthenticationResponse) msg).isOk()) {
                log.info("login success");
                isAuthenticated = true;
                messageHandler.receive(register, ctx);
                // Startup messages wait until login succeeds, because the server drops anything it
                // reads before authenticating. The list must be non-null.
                if (!sendWhenConnect.isEmpty()) {
                    log.info("send requests when connect {}", sendWhenConnect.size());
                    sendWhenConnect.forEach(ctx::writeAndFlush);
                }
            } else {
                log.error("fail to login. connection will close");
                ctx.channel().close();
            }
        } else {
            channelReadDefault(ctx, msg);
        }
    }
}
