package brisato.ccid;

/**
 * CCID protocol data (abProtocolDataStructure of SetParameters) for protocol type 2, T=0:
 * bmFindexDindex, bmTCCKST0, bGuardTimeT0, bWaitingIntegerT0, bClockStop. current is for readers
 * at version 1.19 or later, legacy for older ones.
 */
final class ProtocolTable2 {
    static final byte[] current = {0x11, 0x00, 0x00, 0x0A, 0x00};
    static final byte[] legacy = {0x11, 0x00, 0x00, 0x0A};
}
