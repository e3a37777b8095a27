package brisato.hw;

/**
 * Kinds of link a HardwareInterface can stand for.
 */
public enum HWType {
    eEMPTY,
    eUSB,
    eRS232
}
