/*
 * Runs a server and a client in one process to show the login and message flow: check accepts only
 * a Login carrying PASSWORD, config builds the loopback settings, and printer builds handlers that
 * log each message and count down latches. main waits for the server's first message as proof of
 * login, then sends through client.send, server.sendToAll and server.send, and waits for all four
 * messages. SocketTest reuses check, config, Login and PASSWORD.
 */
package com.ellevel.socket.example;

import com.ellevel.socket.AuthenticationResponse;
import com.ellevel.socket.AuthorizationInfo;
import com.ellevel.socket.BaseMessage;
import com.ellevel.socket.IAuthenticationResponse;
import com.ellevel.socket.MessageHandler;
import com.ellevel.socket.MessageType;
import com.ellevel.socket.Socket;
import com.ellevel.socket.SocketConfig;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Plays the caller's part: a server and a client on 127.0.0.1 that log in and exchange messages.
 * The first argument is the client's password; any other than {@link #PASSWORD} is refused.
 */
public class Example {
    public static final String PASSWORD = "secret";

    @Data
    @AllArgsConstructor
    public static class Login implements AuthorizationInfo {
        private String user;
        private String password;
    }

    @Data
    @AllArgsConstructor
    @EqualsAndHashCode(callSuper = true)
    public static class Note extends BaseMessage {
        private String text;

        @Override
        public byte getType() {
            return MessageType.INFO_REQUEST;
        }
    }

    public static IAuthenticationResponse check(AuthorizationInfo info) {
        // A null or non-Login info fails instanceof and is refused.
        return new AuthenticationResponse(info instanceof Login && PASSWORD.equals(((Login) info).getPassword()));
    }

    public static SocketConfig<Login> config(boolean client, Login login) {
        SocketConfig<Login> conf = new SocketConfig<>();
        conf.setClient(client);
        conf.setHost("127.0.0.1");
        conf.setAuthorization(login);
        return conf;
    }

    /**
     * Every received message counts down each given latch once.
     */
    private static MessageHandler printer(String side, CountDownLatch... latches) {
        return (msg, ctx) -> {
            System.out.println(side + " received: " + msg);
            for (CountDownLatch latch : latches) {
                latch.countDown();
            }
        };
    }

    public static void main(String[] args) throws Exception {
        String password = args.length > 0 ? args[0] : PASSWORD;
        EventLoopGroup group = new NioEventLoopGroup();
        CountDownLatch loggedIn = new CountDownLatch(1);
        // Four messages: the server gets the queued note and client.send, and the client gets
        // sendToAll and send.
        CountDownLatch arrived = new CountDownLatch(4);

        Socket server = new Socket(group);
        // The server's handler counts down loggedIn, so its first message proves the client got
        // in.
        server.initServer(Example::check, printer("server", loggedIn, arrived), config(false, null), List.of());
        Socket client = new Socket(group);
        client.initClient(printer("client", arrived), config(true, new Login("alice", password)), List.of(new Note("sent when connected")));

        // With a wrong password nothing reaches the server, so this times out after three seconds.
        if (loggedIn.await(3, TimeUnit.SECONDS)) {
            client.send(new Note("client.send"));
            server.sendToAll(new Note("server.sendToAll"));
            server.send(new Note("server.send"));
            arrived.await(3, TimeUnit.SECONDS);
        } else {
            System.out.println("nothing received: the login was refused");
        }
        group.shutdownGracefully();
        // Ends the process even if threads are still running.
        System.exit(0);
    }
}
