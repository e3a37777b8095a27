/*
 * Stand-in for the push server: a Netty server on 127.0.0.1 (port 9500, or -Dport) speaking the
 * client's Message frames. It registers each terminal that sends its register frame (0xAF) and
 * prints its number, answers each keep-alive frame with one of its own, and pushes every line
 * read from standard input to the registered terminals.
 * Start: mvn -q compile exec:java -Dexec.mainClass=standin.PushServer -Dport=9500
 */
package standin;

import com.brirevia.pos.app.xprinter.Message;
import com.brirevia.pos.app.xprinter.MessageDecoder;
import com.brirevia.pos.app.xprinter.MessageEncoder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PushServer implements Closeable {
    public static final byte REGISTER = (byte) 0xAF;
    public static final byte PUSH = (byte) 0xDF;

    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Map<Channel, String> terminals = new ConcurrentHashMap<Channel, String>();
    private final AtomicLong requestId = new AtomicLong();

    private PushServer(int port) throws InterruptedException {
        new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channel.pipeline().addLast(new MessageDecoder(1024 * 1024, 10, 4), new MessageEncoder(),
                                new SimpleChannelInboundHandler<Message>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, Message msg) {
                                        received(ctx.channel(), msg);
                                    }

                                    @Override
                                    public void channelInactive(ChannelHandlerContext ctx) {
                                        terminals.remove(ctx.channel());
                                    }
                                });
                    }
                })
                .bind("127.0.0.1", port).sync();
    }

    public static PushServer start(int port) throws InterruptedException {
        return new PushServer(port);
    }

    private void received(Channel channel, Message msg) {
        if (msg.getType() == REGISTER) {
            terminals.put(channel, msg.getBody());
            System.out.println("registered terminal " + msg.getBody());
        } else if (msg.getType() == Message.HEARTBEAT) {
            channel.writeAndFlush(new Message(Message.HEARTBEAT, msg.getFlag(), msg.getRequestId(), msg.getBody()));
        }
    }

    /** The numbers of the terminals registered now. */
    public java.util.Collection<String> terminals() {
        return terminals.values();
    }

    /** Pushes the text to every registered terminal; answers how many it went to. */
    public int push(String text) {
        for (Channel channel : terminals.keySet()) {
            channel.writeAndFlush(new Message(PUSH, (byte) 0xCF, requestId.incrementAndGet(), text));
        }
        return terminals.size();
    }

    @Override
    public void close() {
        group.shutdownGracefully().syncUninterruptibly();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("port", 9500);
        PushServer server = start(port);
        System.out.println("push server on 127.0.0.1:" + port + "; each line typed is pushed");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("pushed to " + server.push(line) + " terminal(s)");
        }
        server.close();
    }
}
