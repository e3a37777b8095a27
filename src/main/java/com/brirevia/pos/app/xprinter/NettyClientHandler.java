/*
 * Sits at the end of the push pipeline, receiving decoded Message objects and reporting to its
 * NettyClient. Message bodies go to the client's callback, and a heartbeat is sent when nothing
 * has been written for a while. A closed channel sets the client's state to DISCONNECTION.
 */
package com.brirevia.pos.app.xprinter;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * 客户端逻辑：推送消息交给回调，写空闲时发心跳，断开时标记未连接
 */
public class NettyClientHandler extends SimpleChannelInboundHandler<Message> {
	private NettyClient nettyClient;

	public NettyClientHandler(NettyClient nettyClient) {
		this.nettyClient = nettyClient;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Message msg) throws Exception {
		// Heartbeat echoes from the server are dropped so they never reach the callback.
		if (msg.getType() != Message.HEARTBEAT) {
			nettyClient.onReciveMessage(msg.getBody());
		}
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.WRITER_IDLE) {
			// The heartbeat carries request id 0 and the terminal number as its body.
			ctx.writeAndFlush(new Message(Message.HEARTBEAT, (byte) 0xCF, 0, nettyClient.getTmnNo()));
		} else {
			super.userEventTriggered(ctx, evt);
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		nettyClient.setConnectState(NettyClient.DISCONNECTION);
		super.channelInactive(ctx);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		cause.printStackTrace();
		// Closing the channel leads to channelInactive, which marks the client disconnected.
		ctx.close();
	}
}
