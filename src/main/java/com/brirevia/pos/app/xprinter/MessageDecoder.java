/*
 * Turns bytes from the channel into Message objects. The parent decoder buffers input until a
 * whole frame is present, then the frame's fields are read in the same order MessageEncoder wrote
 * them.
 */
package com.brirevia.pos.app.xprinter;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.charset.StandardCharsets;

/**
 * 按长度字段拆帧，再解码为Message；超过最大长度的帧抛出TooLongFrameException
 */
public class MessageDecoder extends LengthFieldBasedFrameDecoder {

	/**
	 * The three-argument parent constructor keeps the header inside the frame. With offset 10 and
	 * a 4-byte length, a 3-byte body gives a 17-byte frame.
	 */
	public MessageDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength) {
		super(maxFrameLength, lengthFieldOffset, lengthFieldLength);
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
		// Returns null while the frame is still incomplete; the bytes stay buffered for the next
		// call.
		ByteBuf frame = (ByteBuf) super.decode(ctx, in);
		if (frame == null) {
			return null;
		}
		try {
			byte type = frame.readByte();
			byte flag = frame.readByte();
			long requestId = frame.readLong();
			int length = frame.readInt();
			String body = frame.readCharSequence(length, StandardCharsets.UTF_8).toString();
			return new Message(type, flag, requestId, body);
		} finally {
			// The parent hands over a retained slice, which is released here even when reading
			// fails.
			frame.release();
		}
	}
}
