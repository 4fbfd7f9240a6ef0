/*
 * Server side of the login exchange: it waits for an AuthorizationInfo object, applies the
 * supplied function to it and writes the resulting response back. On success it sets
 * isAuthenticated and reports the register marker, so Socket records the connection. On failure it
 * writes the response and then closes. All other messages go through channelReadDefault.
 */
package com.ellevel.socket;

import io.netty.channel.ChannelHandlerContext;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerInboundHandler extends InboundHandler {
    private static final Logger log = LoggerFactory.getLogger(ServerInboundHandler.class);

    public ServerInboundHandler(Function<AuthorizationInfo, IAuthenticationResponse> authenticationMethod, MessageHandler messageHandler, int loginTimeout) {
        super(authenticationMethod, messageHandler, loginTimeout);
    }

    @Override
    protected void channelActiveStart(ChannelHandlerContext ctx) {
    }

    @Override
    protected void loginTimeOutHandler(ChannelHandlerContext ctx) {
        log.error("timeout for receiving login request {}", ctx.channel().id());
        // Tells the client it failed before the base timer closes the channel.
        ctx.writeAndFlush(new AuthenticationResponse(false));
    }

    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof AuthorizationInfo) {
            // With no function, credential messages are ignored and no response is sent.
            if (authenticateFunction != null) {
                IAuthenticationResponse response = authenticateFunction.apply((AuthorizationInfo) msg);
                if (response.isOk()) {
                    log.warn("client {} login success", ctx.channel().id());
                    isAuthenticated = true;
                    messageHandler.receive(register, ctx);
                    ctx.writeAndFlush(response);
                } else {
                    log.warn("client {} login fail", ctx.channel().id());
                    ctx.writeAndFlush(response);
                    ctx.channel().close();
                }
            }
        } else {
            channelReadDefault(ctx, msg);
        }
    }
}
