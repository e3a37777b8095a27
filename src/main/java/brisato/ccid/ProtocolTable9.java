package brisato.ccid;

/**
 * CCID protocol data for protocol type 9, T=1 with the LRC check and a 254-byte IFSC.
 */
final class ProtocolTable9 {
    static final byte[] current = {0x11, 0x10, 0x00, 0x4D, 0x00, (byte) 0xFE, 0x00};
    static final byte[] legacy = {0x11, 0x10, 0x00, 0x4D, 0x00, 0x20};
}
