/*
 * Netty inbound logic shared by both ends of an authenticated object connection. The constructor
 * used sets the role: the client form keeps credentials to send, and the server form keeps a
 * function that checks them. On channelActive the subclass hook runs, then a timer closes the
 * channel after loginTimeout seconds if a login was expected and isAuthenticated is still false.
 * Until a subclass sets that flag, channelReadDefault drops messages; afterwards it forwards them
 * to the MessageHandler, which also gets the unregister marker. Each lifecycle callback stores its
 * context in ctx for send.
 */
package com.ellevel.socket;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public abstract class InboundHandler extends ChannelInboundHandlerAdapter {
    protected static final Logger log = LoggerFactory.getLogger(InboundHandler.class);
    /**
     * One instance of each marker is enough, because receivers recognise them with instanceof.
     */
    protected static final ConnectionRegistered register = new ConnectionRegistered();
    protected static final ConnectionUnregistered unregister = new ConnectionUnregistered();
    /**
     * Seconds, as scheduled with TimeUnit.SECONDS in channelActive.
     */
    protected int loginTimeout;

    protected boolean isClient;
    protected boolean isAuthenticated = false;
    protected Function<AuthorizationInfo, IAuthenticationResponse> authenticateFunction;
    protected AuthorizationInfo authorizationInfo;
    protected MessageHandler messageHandler;
    /**
     * Last context seen by any callback; stays null until the first callback runs.
     */
    protected ChannelHandlerContext ctx;

    public InboundHandler(AuthorizationInfo authorizationInfo, MessageHandler messageHandler, int loginTimeout) {
        isClient = true;
        this.authorizationInfo = authorizationInfo;
        this.loginTimeout = loginTimeout;
        this.messageHandler = messageHandler;
    }

    public InboundHandler(Function<AuthorizationInfo, IAuthenticationResponse> authenticateFunction, MessageHandler messageHandler, int loginTimeout) {
        isClient = false;
        this.authenticateFunction = authenticateFunction;
        this.loginTimeout = loginTimeout;
        this.messageHandler = messageHandler;
    }

    protected abstract void channelActiveStart(ChannelHandlerContext ctx);

    protected abstract void loginTimeOutHandler(ChannelHandlerContext ctx);

    public void channelActive(ChannelHandlerContext ctx) {
        this.ctx = ctx;
        // Reset on every activation, because a reused handler may carry the flag over from an
        // earlier channel.
        isAuthenticated = false;
        log.warn("connection active {}", ctx.channel().id());
        channelActiveStart(ctx);

        ctx.executor().schedule(() -> {
            // A login is expected only when a server has a check function or a client has
            // credentials. With neither, the else branch logs success without any login. Example:
            // a loginTimeout of 5 runs this check 5 seconds after activation.
            if (!isAuthenticated && (authenticateFunction != null || isClient && authorizationInfo != null)) {
                loginTimeOutHandler(ctx);
                if (isClient) {
                    log.error("timeout for receiving login response {}", ctx.channel().id());
                } else {
                    log.error("timeout for receiving login request {}", ctx.channel().id());
                }
                ctx.channel().close();
            } else {
                log.info("authentication success");
            }
        }, loginTimeout, TimeUnit.SECONDS);
    }

    protected void channelReadDefault(ChannelHandlerContext ctx, Object msg) {
        if (isAuthenticated) {
            messageHandler.receive(msg, ctx);
        } else {
            log.warn("discard message {} because unauthenticated", msg);
        }
    }

    /**
     * Does nothing before a callback has stored a context.
     */
    public void send(Object data) {
        if (ctx != null) {
            ctx.writeAndFlush(data);
        }
    }

    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
        ctx.flush();
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
        log.warn("connection registered {}", ctx.channel().id());
        super.channelRegistered(ctx);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
        log.warn("connection unregistered {}", ctx.channel().id());
        messageHandler.receive(unregister, ctx);
        super.channelUnregistered(ctx);
        // Closes the channel only after the unregister marker has reached the handler.
        ctx.channel().close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
        log.warn("connection inactive {}", ctx.channel().id());
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        this.ctx = ctx;
        log.error("error on {}", ctx.channel().id(), cause);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        this.ctx = ctx;
        log.warn("event {}: {}", ctx.channel().id(), evt);
        super.userEventTriggered(ctx, evt);
    }
}
