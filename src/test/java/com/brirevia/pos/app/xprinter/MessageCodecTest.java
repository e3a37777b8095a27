/*
 * Checks that MessageEncoder and MessageDecoder agree on one frame layout: type byte, flag byte,
 * 8-byte request id, a 4-byte body length at offset 10, then the body. The encode helper joins
 * encoded frames into one buffer, so decoder tests can hand over several frames, or part of one,
 * in a single read. assertMessage then compares all four fields of the decoded result.
 */
package com.brirevia.pos.app.xprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.TooLongFrameException;

import org.junit.Test;

public class MessageCodecTest {

    private static ByteBuf encode(Message... messages) {
        EmbeddedChannel encoder = new EmbeddedChannel(new MessageEncoder());
        ByteBuf all = Unpooled.buffer();
        for (Message message : messages) {
            encoder.writeOutbound(message);
            // Each written message yields one outbound frame. It is copied into the shared buffer
            // and then released, because readOutbound hands the reference to the caller.
            ByteBuf frame = encoder.readOutbound();
            all.writeBytes(frame);
            frame.release();
        }
        return all;
    }

    private static void assertMessage(Message expected, Message actual) {
        assertEquals(expected.getType(), actual.getType());
        assertEquals(expected.getFlag(), actual.getFlag());
        assertEquals(expected.getRequestId(), actual.getRequestId());
        assertEquals(expected.getBody(), actual.getBody());
    }

    @Test
    public void frameLayoutPutsTheLengthAtOffsetTen() {
        ByteBuf frame = encode(new Message((byte) 0xAF, (byte) 0xCF, 0x0102030405060708L, "终端"));
        assertEquals((byte) 0xAF, frame.getByte(0));
        assertEquals((byte) 0xCF, frame.getByte(1));
        assertEquals(0x0102030405060708L, frame.getLong(2));
        // "终端" takes 6 bytes, three per ideograph as in UTF-8, so the frame is 14 header bytes
        // plus 6, which gives the 20 checked next.
        assertEquals(6, frame.getInt(10));
        assertEquals(20, frame.readableBytes());
    }

    @Test
    public void twoFramesInOneRead() {
        Message first = new Message((byte) 0xDF, (byte) 0xCF, 1, "第一条消息");
        Message second = new Message((byte) 0xDF, (byte) 0xCF, 2, "");
        // The 10 and 4 match the length field the layout test finds at offset 10 and reads as a
        // 4-byte int. The first argument is the largest frame accepted.
        EmbeddedChannel decoder = new EmbeddedChannel(new MessageDecoder(1024 * 1024, 10, 4));
        decoder.writeInbound(encode(first, second));
        assertMessage(first, decoder.readInbound());
        assertMessage(second, decoder.readInbound());
        assertNull(decoder.readInbound());
    }

    @Test
    public void frameSplitOverTwoReads() {
        Message message = new Message((byte) 0xDF, (byte) 0xCF, 7, "split 消息");
        ByteBuf frame = encode(message);
        EmbeddedChannel decoder = new EmbeddedChannel(new MessageDecoder(1024 * 1024, 10, 4));
        // Twelve bytes stop inside the length field, which spans offsets 10 to 13, so nothing can
        // be decoded yet. readRetainedSlice also advances frame, so the later write sends only the
        // remaining bytes.
        decoder.writeInbound(frame.readRetainedSlice(12));
        assertNull(decoder.readInbound());
        decoder.writeInbound(frame);
        assertMessage(message, decoder.readInbound());
    }

    @Test
    public void frameLongerThanTheMaximumIsRefused() {
        EmbeddedChannel decoder = new EmbeddedChannel(new MessageDecoder(64, 10, 4));
        try {
            // A 100-character ASCII body makes 14 + 100 = 114 bytes, which is over the limit of
            // 64.
            decoder.writeInbound(encode(new Message((byte) 0xDF, (byte) 0xCF, 1, new String(new char[100]).replace('\0', 'x'))));
            fail("a frame over the maximum must be refused");
        } catch (TooLongFrameException expected) {
        }
    }
}
