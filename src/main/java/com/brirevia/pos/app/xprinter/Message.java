/*
 * Holds one push frame's fields and has no setters. MessageEncoder writes these fields in field
 * order and MessageDecoder builds one object per frame, so the two classes share this layout.
 */
package com.brirevia.pos.app.xprinter;

/**
 * 推送消息帧：类型、标志、请求号（8字节）、正文长度（4字节，位于偏移10）、UTF-8正文
 */
public class Message {
	/**
	 * 心跳帧类型，服务端原样回复
	 */
	public static final byte HEARTBEAT = (byte) 0xBF;

	private byte type;
	private byte flag;
	private long requestId;
	private String body;

	public Message(byte type, byte flag, long requestId, String body) {
		this.type = type;
		this.flag = flag;
		this.requestId = requestId;
		this.body = body;
	}

	public byte getType() {
		return type;
	}

	public byte getFlag() {
		return flag;
	}

	public long getRequestId() {
		return requestId;
	}

	public String getBody() {
		return body;
	}
}
