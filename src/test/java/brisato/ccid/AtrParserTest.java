/*
 * Checks which protocol table AtrParser picks from a two-byte version and a protocol type. Tables
 * are compared by identity, so AtrParser must return the exact ProtocolTable array, not a copy.
 */
package brisato.ccid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AtrParserTest {
    private static final byte[] OLD = {1, 18};
    private static final byte[] AT_MIN = {1, 19};

    /**
     * Version {1,19} must give the current table at full length. {1,18} gives the legacy table,
     * whose length is kept only when legacyKeepsLength is true and is 0 otherwise.
     */
    private static void check(byte type, byte[] current, byte[] legacy, boolean legacyKeepsLength) {
        AtrParser at = new AtrParser(AT_MIN, type);
        assertTrue(at.isValid());
        assertSame(current, at.table);
        assertEquals(current.length, at.length);
        AtrParser below = new AtrParser(OLD, type);
        assertSame(legacy, below.table);
        assertEquals(legacyKeepsLength ? legacy.length : 0, below.length);
    }

    @Test
    public void picksTheTableOfEachProtocolTypeByVersion() {
        check((byte) 2, ProtocolTable2.current, ProtocolTable2.legacy, false);
        check((byte) 3, ProtocolTable3.current, ProtocolTable3.legacy, true);
        // Type 4 shares type 3's tables but not its kept legacy length.
        check((byte) 4, ProtocolTable3.current, ProtocolTable3.legacy, false);
        check((byte) 5, ProtocolTable5.current, ProtocolTable5.legacy, false);
        check((byte) 9, ProtocolTable9.current, ProtocolTable9.legacy, false);
    }

    @Test
    public void higherMajorVersionPassesWhateverTheMinor() {
        // Major version 2 passes the 1.19 limit even with minor 0.
        assertSame(ProtocolTable2.current, new AtrParser(new byte[]{2, 0}, (byte) 2).table);
        assertArrayEquals(ProtocolTable9.current, new AtrParser(new byte[]{1, 20}, (byte) 9).table);
    }

    @Test
    public void unknownProtocolTypeIsInvalid() {
        // Type 7 has no table, so the parser is invalid, with a null table and length 0.
        AtrParser parser = new AtrParser(AT_MIN, (byte) 7);
        assertFalse(parser.isValid());
        assertNull(parser.table);
        assertEquals(0, parser.length);
    }
}
