package brisato.ccid;

/**
 * CCID protocol data for protocol type 5, T=0 at a raised rate (Fi 372, Di 2).
 */
final class ProtocolTable5 {
    static final byte[] current = {0x12, 0x00, 0x00, 0x0A, 0x00};
    static final byte[] legacy = {0x12, 0x00, 0x00, 0x0A};
}
