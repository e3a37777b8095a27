package brisato.ccid;

/**
 * CCID protocol data for protocol types 3 and 4, T=1: bmFindexDindex, bmTCCKST1, bGuardTimeT1,
 * bmWaitingIntegersT1, bClockStop, bIFSC, bNadValue.
 */
final class ProtocolTable3 {
    static final byte[] current = {0x11, 0x10, 0x00, 0x4D, 0x00, 0x20, 0x00};
    static final byte[] legacy = {0x11, 0x10, 0x00, 0x45, 0x00, 0x20, 0x00};
}
