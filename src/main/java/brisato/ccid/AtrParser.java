/*
 * Chooses a protocol table from a protocol type number and the first two bytes of an ATR array,
 * then exposes that table, a usable length and a validity flag. The constructor does all the work:
 * for each known type it calls isVersionAtLeast to pick between that protocol's current and legacy
 * table, and isValid later reports whether the type was recognised.
 */
package brisato.ccid;

public final class AtrParser {
    /**
     * Lowest version, as major byte then minor byte, that still gets a protocol's current table.
     */
    private static final byte[] minVersion = new byte[]{1, 19};
    public byte[] table;
    public int length;
    private boolean valid = true;

    /**
     * Needs an atr of at least two bytes. For example {1, 18} gives false, {1, 19} and {2, 0} give
     * true, and {0, 50} gives false.
     */
    private static boolean isVersionAtLeast(byte[] atr) {
        byte major = atr[0];
        byte minor = atr[1];
        byte minMajor = minVersion[0];
        byte minMinor = minVersion[1];
        if (major < minMajor) {
            return false;
        }
        // Reached only with major at least 1: any major above 1 passes, and major 1 passes when
        // minor is at least 19.
        if (major != minMajor || minor >= minMinor) {
            return true;
        }
        return false;
    }

    public AtrParser(byte[] atr, byte protocolType) {
        switch (protocolType) {
            case 2:
                if (isVersionAtLeast(atr)) {
                    // table refers to the same array as the static field, so writes through table
                    // change that shared table.
                    this.table = ProtocolTable2.current;
                    this.length = this.table.length;
                    return;
                }
                this.table = ProtocolTable2.legacy;
                this.length = 0;
                return;
            case 3:
                if (isVersionAtLeast(atr)) {
                    this.table = ProtocolTable3.current;
                    this.length = this.table.length;
                    return;
                }
                // Protocol 3 is the one type whose legacy table keeps its full length; the other
                // legacy cases set length to 0.
                this.table = ProtocolTable3.legacy;
                this.length = this.table.length;
                return;
            case 4:
                if (isVersionAtLeast(atr)) {
                    // Type 4 reads the same ProtocolTable3 arrays as type 3.
                    this.table = ProtocolTable3.current;
                    this.length = this.table.length;
                    return;
                }
                this.table = ProtocolTable3.legacy;
                this.length = 0;
                return;
            case 5:
                if (isVersionAtLeast(atr)) {
                    this.table = ProtocolTable5.current;
                    this.length = this.table.length;
                    return;
                }
                this.table = ProtocolTable5.legacy;
                this.length = 0;
                return;
            case 9:
                if (isVersionAtLeast(atr)) {
                    this.table = ProtocolTable9.current;
                    this.length = this.table.length;
                    return;
                }
                this.table = ProtocolTable9.legacy;
                this.length = 0;
                return;
            default:
                // Unknown types leave table null and length 0, and atr is never read.
                this.valid = false;
        }
    }

    public final boolean isValid() {
        return this.valid;
    }
}
