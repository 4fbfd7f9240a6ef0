/*
 * Callback receiving each decoded message together with its channel context.
 */
package com.ellevel.socket;

import io.netty.channel.ChannelHandlerContext;

public interface MessageHandler {
    void receive(Object msg, ChannelHandlerContext ctx);
}
