/*
 * Wraps Netty setup for either end and serves as the MessageHandler of its own InboundHandler,
 * sitting between the pipeline and the user's handler. initServer or initClient stores the user
 * handler and config, then starts the matching side; each start method does nothing unless
 * SocketConfig.client matches it. Register and unregister markers maintain ctxs, which sendToAll
 * writes to, and every other message goes on to the user handler. A client reconnects after each
 * failure or close, reusing one Bootstrap.
 */
package com.ellevel.socket;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Socket implements MessageHandler {
    private static final Logger log = LoggerFactory.getLogger(Socket.class);
    private final EventLoopGroup eventLoopGroup;
    /**
     * Keyed by the channel's long text id. ConcurrentHashMap lets event-loop threads add and
     * remove entries while sendToAll iterates.
     */
    private final Map<String, ChannelHandlerContext> ctxs = new ConcurrentHashMap<>();
    private MessageHandler messageHandler;
    private SocketConfig socketConf;
    private ChannelFuture channelFuture;
    private Bootstrap clientBootstrap;
    private ServerBootstrap serverBootstrap;
    private InboundHandler inboundHandler;
    /**
     * Messages the client handler writes after each successful login.
     */
    private List<Object> sendWhenConnect;

    public Socket(EventLoopGroup eventLoopGroup) {
        this.eventLoopGroup = eventLoopGroup;
    }

    public void initServer(Function<AuthorizationInfo, IAuthenticationResponse> authenticationMethod, MessageHandler messageHandler, SocketConfig socketConf, List<Object> sendWhenConnect) {

        this.messageHandler = messageHandler;
        this.sendWhenConnect = sendWhenConnect;
        this.socketConf = socketConf;
        startServer(authenticationMethod);
    }

    public void initClient(MessageHandler messageHandler, SocketConfig socketConf, List<Object> sendWhenConnect) {
        this.messageHandler = messageHandler;
        this.sendWhenConnect = sendWhenConnect;
        this.socketConf = socketConf;
        startClient();
    }

    private void startClient() {
        if (socketConf.isClient()) {
            log.warn("create socket client {}:{}", socketConf.getHost(), socketConf.getPort());
            // The Bootstrap and handler are built once, so later calls only reconnect. The same
            // ClientInboundHandler serves every new channel, and channelActive resets its
            // isAuthenticated.
            if (clientBootstrap == null) {
                clientBootstrap = new Bootstrap();
                clientBootstrap.group(eventLoopGroup);
                clientBootstrap.channel(NioSocketChannel.class);
                clientBootstrap.remoteAddress(new InetSocketAddress(socketConf.getHost(), socketConf.getPort()));

                inboundHandler = new ClientInboundHandler(sendWhenConnect, socketConf.getAuthorization(), this, socketConf.getLoginTimeoutInSeconds());
                clientBootstrap.handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel socketChannel) throws Exception {
                        socketChannel.pipeline().addLast(
                                new ObjectEncoder(),
                                new ObjectDecoder(Constants.MAX_SIZE_DECODER, ClassResolvers.cacheDisabled(null)),
                                inboundHandler
                        );
                    }
                });
            }

            // Calling startClient again skips setup, since clientBootstrap is now set, and only
            // repeats the connect and listener steps.
            Runnable reconnect = this::startClient;


            channelFuture = clientBootstrap.connect();
            // A failed connect or a later close both schedule another attempt after reconnectAfter
            // milliseconds, 500 by default. The client therefore keeps retrying for as long as the
            // event loop group runs.
            channelFuture.addListener((ChannelFuture future) -> {
                if (future.isSuccess()) {
                    log.warn("connect success {}", future.channel().id());
                    future.channel().closeFuture().addListener(closeFuture -> {
                        log.warn("connection close {}", future.channel().id());
                        eventLoopGroup.schedule(reconnect, socketConf.getReconnectAfter(), TimeUnit.MILLISECONDS);
                    });
                } else {
                    log.warn("fail to connect {}", future.channel().id());
                    future.channel().close();
                    eventLoopGroup.schedule(reconnect, socketConf.getReconnectAfter(), TimeUnit.MILLISECONDS);
                }
            });
        }
    }


    private void startServer(Function<AuthorizationInfo, IAuthenticationResponse> authenticationMethod) {
        // Captured so the anonymous initializer can pass this Socket as the handler's
        // MessageHandler.
        final Socket instance = this;
        if (!socketConf.isClient()) {
            log.warn("create socket server {}:{}", socketConf.getHost(), socketConf.getPort());
            if (serverBootstrap == null) {
                // Accepted child channels run on this new worker group, while eventLoopGroup
                // accepts connections.
                EventLoopGroup workerGroup = new NioEventLoopGroup();

                serverBootstrap = new ServerBootstrap();
                serverBootstrap
                        .group(eventLoopGroup, workerGroup)
                        .channel(NioServerSocketChannel.class)
                        .childHandler(new ChannelInitializer<SocketChannel>() {
                            @Override
                            public void initChannel(SocketChannel ch) throws Exception {
                                // Each accepted channel gets its own ServerInboundHandler and
                                // overwrites inboundHandler. As a result, send reaches the most
                                // recently initialised connection, while sendToAll reaches every
                                // logged-in one.
                                inboundHandler = new ServerInboundHandler(authenticationMethod, instance, socketConf.getLoginTimeoutInSeconds());
                                ch.pipeline().addLast(
                                        new ObjectEncoder(),
                                        new ObjectDecoder(ClassResolvers.cacheDisabled(null)),
                                        inboundHandler
                                );
                            }
                        });
            }
            String host = socketConf.getHost();
            // A missing or empty host binds every local interface.
            if (host == null || host.isEmpty()) {
                host = "0.0.0.0";
            }
            // Bind runs asynchronously; the future is kept but not awaited here.
            channelFuture = serverBootstrap.bind(host, socketConf.getPort());
        }
    }

    @Override
    public void receive(Object msg, ChannelHandlerContext ctx) {
        // Register is sent only after a successful login, so only authenticated connections are
        // added. Unregister arrives for every channel, and removing an absent key changes nothing.
        if (msg instanceof ConnectionRegistered) {
            log.warn("add connection {}", ctx.channel().id().asLongText());
            ctxs.put(ctx.channel().id().asLongText(), ctx);
        } else if (msg instanceof ConnectionUnregistered) {
            log.warn("remove connection {}", ctx.channel().id().asLongText());
            ctxs.remove(ctx.channel().id().asLongText());
        } else {
            messageHandler.receive(msg, ctx);
        }
    }

    /**
     * Writes through the current inboundHandler, so one of the init methods must have run.
     */
    public void send(Object data) {
        inboundHandler.send(data);
    }

    /**
     * Writes to every registered connection, and each write is queued on its own channel.
     */
    public void sendToAll(Object msg) {
        ctxs.forEach((key, ctx) -> {
            ctx.writeAndFlush(msg);
        });
    }

}
