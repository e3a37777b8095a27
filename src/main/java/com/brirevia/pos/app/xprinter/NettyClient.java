/*
 * Keeps one TCP client per process to a message server, retries every 3 s until uninit, and
 * forwards received text to a callback. getInstance builds the client on its first call; init
 * prepares a Bootstrap whose pipeline adds a 10 s write-idle handler, the decoder, the encoder and
 * NettyClientHandler. connect starts an asynchronous connect, and the listener either stores the
 * channel, marks CONNECTED and sends a registration Message with the next requestId and tmnNo, or
 * marks DISCONNECTION and schedules a retry. uninit closes the channel, shuts the event loop down,
 * clears the instance and stops retries.
 */
package com.brirevia.pos.app.xprinter;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NettyClient{
	/**
	 * 没连接上服务器，或者连接断开
	 */
	public static final int DISCONNECTION = 0;

	/**
	 * 正在连接服务器
	 */
	public static final int CONNECTING = 1;
	/**
	 * 已经连接上
	 */
	public static final int CONNECTED = 2;
	/**
	 * Static, so ids keep counting across instances.
	 */
	private static long requestId = 1;
	private static NettyClient nettyClient = null;
	private String tmnNo;
	private String nettyHostIp;
	private int nettyPort;
	private NettyReciveCallback nettyReciveCallback;
	private EventLoopGroup group = null; // 客户端事件池
	private Bootstrap bootstrap = null; // 客户端启动对象
	private ChannelFuture channelFuture = null; // 通道
	private ArrayBlockingQueue<String> sendQueue = new ArrayBlockingQueue<String>(5000);
	private boolean sendFlag = true; // 循环发送标记
	private int connectState = DISCONNECTION; // 是否已经连接上了远程服务端口
	/**
	 * Checked when a scheduled retry fires; uninit clears it so pending retries do nothing.
	 */
	private boolean flag=true;		//是否重连的标志
	
	private NettyClient(String tmnNo,String nettyHostIp,int nettyPort,NettyReciveCallback nettyReciveCallback){
		this.tmnNo = tmnNo;
		this.nettyHostIp = nettyHostIp;
		this.nettyPort = nettyPort;
		this.nettyReciveCallback = nettyReciveCallback;
		init();
	}
	
	public static NettyClient getInstance(String tmnNo,String nettyHostIp,int nettyPort,NettyReciveCallback nettyReciveCallback){
		// Later calls return the existing client with its first arguments until uninit clears it.
		if(nettyClient == null){
			nettyClient = new NettyClient(tmnNo,nettyHostIp,nettyPort,nettyReciveCallback);
		}
		return nettyClient;
	}
	
	private void init() {
		setConnectState(DISCONNECTION);

		bootstrap = new Bootstrap();
		group = new NioEventLoopGroup();
		bootstrap.group(group);

		/* 设置使用NioSocketChannel来作为连接用的channel类 */
		bootstrap.channel(NioSocketChannel.class);

		/* 设置管道的参数，同样我们也可以为SocketChannel设置各种参数 */
		bootstrap.option(ChannelOption.TCP_NODELAY, true);
		bootstrap.option(ChannelOption.SO_KEEPALIVE, true);

		/* 在bootstrap中加入ChannelInitializer实例 */
		bootstrap.handler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel socketChannel)
					throws Exception {
				ChannelPipeline pipeline = socketChannel.pipeline();
				pipeline.addLast(new IdleStateHandler(0, 10, 0));
				pipeline.addLast(new MessageDecoder(1024*1024,10, 4)); // 最大数据包1M
				pipeline.addLast(new MessageEncoder()); // 添加对象编码器
				// The initializer runs per connection, after getInstance has assigned nettyClient,
				// so the handler receives this client.
				pipeline.addLast(new NettyClientHandler(nettyClient)); // 客户端的逻辑
			}
		});
	}

	/**
	 * 销毁资源
	 */
	public void uninit() {
		if(channelFuture != null){
			channelFuture.channel().closeFuture();
			channelFuture.channel().close();
			channelFuture = null;
		}
		if (group != null) {
			group.shutdownGracefully();
			group = null;
			// Cleared so the next getInstance builds a new client with fresh arguments.
			nettyClient = null;
			bootstrap = null;
		}
		setConnectState(DISCONNECTION);
		flag = false;
	}

	/**
	 * 连接服务端
	 */
	public void connect() {
		// Only the CONNECTED state skips a new attempt.
		if(getConnectState() != CONNECTED){
			setConnectState(CONNECTING);
			/* 连接服务端 */
			ChannelFuture f = bootstrap.connect(nettyHostIp, nettyPort);
			f.addListener(listener);
		}
	}

	/**
	 * 连接监听
	 */
    private ChannelFutureListener listener = new ChannelFutureListener() {
 
        public void operationComplete(ChannelFuture f) throws Exception {
            if (f.isSuccess()) {
            	System.err.println("服务端链接成功...");
            	channelFuture = f;
            	setConnectState(CONNECTED);
            	 //注册
                if(requestId>=999999999){
                	// Ids wrap: the first registration sends 2, and after 999999999 the next is 1.
                	requestId=0;
                }
                requestId++;
				Message msg = new Message((byte) 0xAF, (byte) 0xCF, requestId, tmnNo);
				f.channel().writeAndFlush(msg);
            } else {
            	setConnectState(DISCONNECTION);
            	// The retry runs on the channel's event loop after 3 s and reads flag only then.
            	f.channel().eventLoop().schedule(new Runnable() {
					public void run() {
						if(flag){
							System.err.println("服务端链接不上，开始重连操作...");
	            			connect();
						}
            		}
            	}, 3, TimeUnit.SECONDS);
            }
        }
    };
    
    public void setConnectState(int connectState){
    	this.connectState = connectState;
    }
    
    public int getConnectState(){
    	return this.connectState;
    }
    
    public String getTmnNo(){
    	return this.tmnNo;
    }
    
    public void onReciveMessage(String message){
    	nettyReciveCallback.onReciveMessage(message);
    }
     
}
