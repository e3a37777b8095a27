/*
 * Writes a Message's fields in the order MessageDecoder reads them back, with the body encoded as
 * UTF-8.
 */
package com.brirevia.pos.app.xprinter;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.charset.StandardCharsets;

/**
 * 把Message编码为帧：type、flag、requestId、正文长度、正文
 */
public class MessageEncoder extends MessageToByteEncoder<Message> {

	@Override
	protected void encode(ChannelHandlerContext ctx, Message msg, ByteBuf out) throws Exception {
		// A null body is sent with length 0. The length counts UTF-8 bytes, not characters, so one
		// Chinese character counts as 3.
		byte[] body = msg.getBody() == null ? new byte[0] : msg.getBody().getBytes(StandardCharsets.UTF_8);
		out.writeByte(msg.getType());
		out.writeByte(msg.getFlag());
		out.writeLong(msg.getRequestId());
		out.writeInt(body.length);
		out.writeBytes(body);
	}
}
