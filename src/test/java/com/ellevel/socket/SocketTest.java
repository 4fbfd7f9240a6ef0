/*
 * Tests the Socket server and client end to end on loopback, each built on one shared event loop
 * group and the login rules of Example.check. Received objects are gathered in thread-safe lists,
 * refused logins are counted, and await polls these until a test's condition holds. Several tests
 * swap the server for a plain ServerSocket or a raw java.net.Socket, so the test writes the login
 * frames itself and can answer, refuse or stay silent.
 */
package com.ellevel.socket;

import com.ellevel.socket.example.Example;
import com.ellevel.socket.example.Example.Login;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.serialization.ObjectDecoderInputStream;
import io.netty.handler.codec.serialization.ObjectEncoderOutputStream;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SocketTest {
    private final EventLoopGroup group = new NioEventLoopGroup(1); // one thread, so reconnects start no new ones
    /**
     * Written from event loop threads and read by the test thread, hence copy-on-write lists.
     */
    private final List<Object> serverGot = new CopyOnWriteArrayList<>();
    private final List<Object> clientGot = new CopyOnWriteArrayList<>();
    /**
     * Counts only refusals returned by Example.check, so a connection refused without a check
     * leaves it at zero.
     */
    private final AtomicInteger refusals = new AtomicInteger();
    private int port;

    @BeforeEach
    void freePort() throws Exception {
        // Binding port 0 lets the system pick a free loopback port, and closing the probe frees it
        // for the test's own server or listener.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
    }

    @AfterEach
    void shutdown() {
        // A quiet period of 0 and a one-second timeout keep teardown short even while clients keep
        // trying to reconnect.
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    private SocketConfig<Login> config(boolean client, String password) {
        // The server side gets a Login with a null password.
        SocketConfig<Login> conf = Example.config(client, new Login("alice", password));
        conf.setPort(port);
        // A one-second login timeout keeps the reconnect tests well inside await's five seconds.
        conf.setLoginTimeoutInSeconds(1);
        conf.setReconnectAfter(200);
        return conf;
    }

    private Socket server() {
        Socket server = new Socket(group);
        server.initServer(info -> {
            IAuthenticationResponse response = Example.check(info);
            if (!response.isOk()) {
                refusals.incrementAndGet();
            }
            return response;
        }, (msg, ctx) -> serverGot.add(msg), config(false, null), List.of());
        return server;
    }

    private Socket client(String password, List<Object> got, Object... sendWhenConnect) {
        Socket client = new Socket(group);
        client.initClient((msg, ctx) -> got.add(msg), config(true, password), List.of(sendWhenConnect));
        return client;
    }

    /**
     * Polls every 20 ms and fails with "timed out" after about 5000 ms.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    @Test
    void loggedInClientAndServerExchangeObjects() throws Exception {
        Socket server = server();
        Socket client = client(Example.PASSWORD, clientGot, "hello-1", "hello-2");
        // The two objects queued at construction must arrive before the test sends more.
        await(() -> serverGot.size() >= 2);
        client.send("from client");
        await(() -> serverGot.contains("from client"));
        server.sendToAll("to all");
        server.send("to one");
        await(() -> clientGot.size() >= 2);
        // Order matters: the queued objects come first, then client.send.
        assertEquals(List.of("hello-1", "hello-2", "from client"), serverGot);
        assertEquals(List.of("to all", "to one"), clientGot);
    }

    @Test
    void refusedClientNeitherSendsNorReceives() throws Exception {
        Socket server = server();
        List<Object> refusedGot = new CopyOnWriteArrayList<>();
        // The refused client's queued object must never reach serverGot, which the final assertion
        // checks.
        client("wrong", refusedGot, "refused hello");
        // Waiting for the refusal first means it has been handled before the good client connects.
        await(() -> refusals.get() > 0);
        client(Example.PASSWORD, clientGot, "hello");
        await(() -> serverGot.contains("hello"));
        server.sendToAll("to all");
        await(() -> clientGot.contains("to all"));
        assertEquals(List.of("hello"), serverGot);
        assertTrue(refusedGot.isEmpty());
    }

    @Test
    void connectionThatNeverLogsInIsDiscardedAndClosed() throws Exception {
        server();
        client(Example.PASSWORD, clientGot, "hello");
        await(() -> serverGot.contains("hello"));
        // A raw peer sends a String where a login is expected.
        try (java.net.Socket peer = new java.net.Socket(InetAddress.getLoopbackAddress(), port)) {
            peer.setSoTimeout(5000);
            new ObjectEncoderOutputStream(peer.getOutputStream()).writeObject("sneak");
            ObjectDecoderInputStream in = new ObjectDecoderInputStream(peer.getInputStream());
            // The answer to the non-login must be a refusal, and refusals stays 0, so
            // Example.check never refused it.
            assertFalse(((IAuthenticationResponse) in.readObject()).isOk());
            while (in.read() != -1) {
                // the server closes the connection after its answer
            }
        }
        assertEquals(List.of("hello"), serverGot);
        assertEquals(0, refusals.get());
    }

    @Test
    void clientWhoseLoginIsNotAnsweredConnectsAgain() throws Exception {
        // A bare listener that never answers stands in for the server.
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(5000);
            client(Example.PASSWORD, clientGot);
            // The second accept returns only once the client has given up on the first after its
            // one-second login timeout; otherwise accept throws after 5000 ms.
            try (java.net.Socket first = listener.accept(); java.net.Socket second = listener.accept()) {
                // the first connection stays open and silent until the client gives up on it
            }
        }
    }

    @Test
    void reconnectedClientLogsInAgainWithoutNewThreads() throws Exception {
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(5000);
            client(Example.PASSWORD, clientGot);
            try (java.net.Socket first = listener.accept()) {
                // Reads the client's login, then accepts it and sends one object.
                new ObjectDecoderInputStream(first.getInputStream()).readObject();
                ObjectEncoderOutputStream out = new ObjectEncoderOutputStream(first.getOutputStream());
                out.writeObject(new AuthenticationResponse(true));
                out.writeObject("welcome");
                await(() -> clientGot.contains("welcome"));
            }
            // Snapshot taken after the first connection closes and the client has started
            // reconnecting.
            int threads = Thread.activeCount();
            try (java.net.Socket second = listener.accept()) {
                // A String in place of an AuthenticationResponse leaves the login unanswered.
                new ObjectEncoderOutputStream(second.getOutputStream()).writeObject("unanswered");
                listener.accept().close(); // the client gives up on the unanswered login and connects again
            }
            // The object sent in place of an answer must not be delivered.
            assertEquals(List.of("welcome"), clientGot);
            // Allows one extra thread for slack; each reconnect adding threads would break this.
            assertTrue(Thread.activeCount() < threads + 2, "threads pile up on reconnects");
        }
    }

    @Test
    void clientStartedBeforeServerLogsInOnceItIsUp() throws Exception {
        client(Example.PASSWORD, clientGot, "early");
        // Gives the client time to fail at least once before the server exists.
        Thread.sleep(300);
        server();
        await(() -> serverGot.contains("early"));
    }
}
