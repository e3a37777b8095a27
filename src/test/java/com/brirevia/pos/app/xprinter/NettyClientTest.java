/*
 * Runs NettyClient against a PushServer on a free local port. It checks that the client registers
 * under its terminal id and hands pushed text to the callback in order. It also checks that the
 * client connects once a late server comes up and that uninit stops it from retrying. The last
 * test drives NettyClientHandler alone in an EmbeddedChannel to check keep-alives and the state
 * change on close. stop tears down each test's client and server.
 */
package com.brirevia.pos.app.xprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import standin.PushServer;

public class NettyClientTest {
    /**
     * The client callback fills this list in arrival order while await polls it from the test
     * thread, hence a concurrent list.
     */
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private PushServer server;
    private NettyClient client;

    @After
    public void stop() {
        if (client != null) {
            client.uninit();
        }
        if (server != null) {
            server.close();
        }
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick an unused port. The socket is closed before
        // returning so that the client or server can take the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private NettyClient client(int port) {
        return NettyClient.getInstance("POS-07", "127.0.0.1", port, new NettyReciveCallback() {
            public void onReciveMessage(String message) {
                received.add(message);
            }
        });
    }

    /**
     * Polls every 20 ms until the check passes or millis have elapsed, then asserts the check once
     * more, so a timeout fails the test.
     */
    private static void await(long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.done() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(check.done());
    }

    private interface Check {
        boolean done();
    }

    @Test
    public void registersTheTerminalAndHandsOnPushedMessagesInOrder() throws Exception {
        int port = freePort();
        server = PushServer.start(port);
        client = client(port);
        client.connect();
        await(5000, () -> server.terminals().contains("POS-07"));
        assertEquals(NettyClient.CONNECTED, client.getConnectState());
        server.push("订单已支付：62.00元");
        server.push("second");
        await(5000, () -> received.size() == 2);
        assertEquals("订单已支付：62.00元", received.get(0));
        assertEquals("second", received.get(1));
    }

    @Test
    public void clientStartedBeforeTheServerConnectsOnceItIsUp() throws Exception {
        int port = freePort();
        client = client(port);
        client.connect();
        Thread.sleep(500);
        // No server is listening yet, so the client is still disconnected. The registration
        // awaited below shows that it keeps trying.
        assertEquals(NettyClient.DISCONNECTION, client.getConnectState());
        server = PushServer.start(port);
        await(8000, () -> server.terminals().contains("POS-07"));
        server.close();
        await(5000, () -> client.getConnectState() == NettyClient.DISCONNECTION);
    }

    @Test
    public void uninitStopsRetryingAndANewClientIsBuiltAfterwards() throws Exception {
        int port = freePort();
        NettyClient first = client(port);
        first.connect();
        Thread.sleep(500);
        first.uninit();
        server = PushServer.start(port);
        // Four seconds is enough for a retrying client to register, so an empty terminal list
        // shows that uninit stopped the retries.
        Thread.sleep(4000);
        assertTrue(server.terminals().isEmpty());
        client = client(port);
        // After uninit, getInstance must build a new client rather than return the old one.
        assertNotSame(first, client);
        client.connect();
        await(5000, () -> server.terminals().contains("POS-07"));
    }

    @Test
    public void handlerSendsKeepAliveWhenIdleAndMarksTheLinkDownWhenItDrops() {
        // Port 1 is never connected. The state is set by hand so the handler sees a live link.
        client = client(1);
        client.setConnectState(NettyClient.CONNECTED);
        EmbeddedChannel channel = new EmbeddedChannel(new NettyClientHandler(client));
        channel.pipeline().fireUserEventTriggered(IdleStateEvent.FIRST_WRITER_IDLE_STATE_EVENT);
        Message keepAlive = channel.readOutbound();
        assertEquals(Message.HEARTBEAT, keepAlive.getType());
        assertEquals("POS-07", keepAlive.getBody());
        channel.writeInbound(new Message(Message.HEARTBEAT, (byte) 0xCF, 1, "POS-07"));
        // The inbound heartbeat answer must not reach the callback.
        assertTrue("a keep-alive answer is no message", received.isEmpty());
        channel.close();
        assertEquals(NettyClient.DISCONNECTION, client.getConnectState());
    }
}
