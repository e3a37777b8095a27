/*
 * Exercises the CCID classes against a CcidCardReader attached through the shadowed USB
 * connection. The tests cover CcidReader's status calls, CcidTransport's card commands,
 * HardwareInterface's raw transfers and serial number, the error and timing paths, and Init's
 * refusals. Public fields of the card object, such as failNextWith, timeExtensions and
 * cardPresent, are set between calls to steer the next reply. Each result is checked against the
 * code the call returns and against getLastError, which these tests show holds the reply's status
 * byte above its error byte.
 */
package brisato.ccid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static standin.CcidCardReader.hex;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.CcidCardReader;
import standin.ShadowStandInUsbConnection;
import standin.UsbPrinter;
import standin.UsbStandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInUsbConnection.class)
public class CcidReaderTest {
    private static final byte[] SELECT = hex("00A4040007A0000000031010");
    private final UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    /**
     * A fresh card for each test, since JUnit creates a new instance for every test method.
     */
    private final CcidCardReader card = new CcidCardReader();

    private HardwareInterface opened() {
        HardwareInterface hif = new HardwareInterface(HWType.eUSB);
        assertTrue(hif.Init(manager, card.attach(manager)));
        return hif;
    }

    /**
     * Asserts transferBlock's result code and returns only the first length[0] bytes, the part
     * that was filled.
     */
    private static byte[] transfer(CcidTransport transport, HardwareInterface hif, byte[] apdu, int expected) {
        byte[] answer = new byte[261];
        int[] length = new int[1];
        assertEquals(expected, transport.transferBlock(hif, (byte) 0, (byte) 0, new byte[2], apdu, apdu.length, answer, length));
        return Arrays.copyOf(answer, length[0]);
    }

    @Test
    public void readerReportsStatusResponseLengthAndLastError() throws Exception {
        CcidReader reader = new CcidReader(manager, card.attach(manager), (byte) 0);
        assertEquals(0, reader.getStatus());
        assertEquals("card present, not powered", 1, reader.getResponseLength());
        assertEquals(0, reader.getLastError());
        // Affects only the next reply; the response length then reads 0.
        card.failNextWith = 0xFE;
        assertEquals("status 0x41 is above 5", 0, reader.getResponseLength());
        reader.close();

        // A null device gives a transport failure, reported as status 1 and last error 1 without
        // throwing.
        CcidReader none = new CcidReader(manager, null, (byte) 0);
        assertEquals("transport failure", 1, none.getStatus());
        assertEquals(1, none.getLastError());
        assertFalse("never opened", new CcidUsbChannel().sendPackets(new byte[10], 10));
    }

    @Test
    public void transportPowersTheCardAndTalksToIt() {
        HardwareInterface hif = opened();
        CcidTransport transport = new CcidTransport();
        byte[] atr = new byte[261];
        int[] atrLength = new int[1];
        assertEquals(0, transport.powerOff(hif, (byte) 0, (byte) 0, atr, atrLength));
        assertArrayEquals(card.atr, Arrays.copyOf(atr, atrLength[0]));

        byte[] status = new byte[1];
        byte[] clock = new byte[1];
        assertEquals(0, transport.getSlotStatusOf(hif, (byte) 0, status, clock));
        assertEquals("card active", 0, status[0]);

        AtrParser parser = new AtrParser(atr, (byte) 3);
        byte[] parameters = new byte[32];
        int[] parametersLength = new int[1];
        byte[] protocol = {1};
        assertEquals(0, transport.setParameters(hif, (byte) 0, parser.table, parser.length, parameters, parametersLength, protocol));
        // Set to a wrong value first, so the next assertion proves that getParameters wrote the
        // protocol.
        protocol[0] = 9;
        assertEquals(0, transport.getParameters(hif, (byte) 0, parameters, parametersLength, protocol));
        assertEquals(1, protocol[0]);
        assertArrayEquals(parser.table, Arrays.copyOf(parameters, parametersLength[0]));

        assertArrayEquals(card.answers.get(CcidCardReader.toHex(SELECT)), transfer(transport, hif, SELECT, 0));
        // 10 header bytes plus 90 make 100, more than the 64-byte packet, so the message goes as
        // 64 + 36 bytes. The card answers 6D00 to an APDU it does not know.
        assertArrayEquals("an 90-byte APDU goes over two packets", hex("6D00"), transfer(transport, hif, new byte[90], 0));

        byte[] echoed = new byte[16];
        int[] echoedLength = new int[1];
        assertEquals(0, transport.escape(hif, (byte) 0, hex("A1B2"), 2, echoed, echoedLength));
        assertArrayEquals(hex("A1B2"), Arrays.copyOf(echoed, echoedLength[0]));

        assertEquals(0, transport.powerOnSlot(hif, (byte) 0));
        // After powerOnSlot, the same SELECT returns 17 instead of 0.
        transfer(transport, hif, SELECT, 17);
        hif.Close();
    }

    @Test
    public void hardwareInterfaceSendsReceivesAndReadsTheSerialNumber() throws Exception {
        HardwareInterface hif = opened();
        assertTrue(hif.IsDevSet());
        assertEquals(64, hif.getMaxTxPkLength());
        assertEquals(64, hif.getMaxRxPkLength());
        // A raw PC_to_RDR_GetSlotStatus message: type 0x65, zero length, slot 0, sequence 7. The
        // reply is RDR_to_PC_SlotStatus (0x81) with the same sequence and status 01, meaning a
        // card is present but inactive.
        assertTrue(hif.Tx(hex("65000000000007000000"), 10));
        byte[] reply = new byte[64];
        int[] length = {64};
        assertTrue(hif.Rx(reply, length));
        assertEquals("SlotStatus", "81000000000007010000", CcidCardReader.toHex(Arrays.copyOf(reply, length[0])));
        // Tx is told to send 10 bytes from a 4-byte array, so it refuses.
        assertFalse("more bytes than the buffer holds", hif.Tx(new byte[4], 10));
        assertTrue(hif.Tx(hex("65000000000008000000"), 10));
        // The 10-byte reply to the sequence-8 request does not fit in 4 bytes.
        assertFalse("reply larger than the buffer", hif.Rx(new byte[4], new int[]{64}));

        byte[] serial = new byte[32];
        byte[] serialLength = new byte[1];
        assertTrue(hif.getSerialNumber(serial, serialLength));
        // serialLength counts bytes, so six UTF-16LE characters give 12.
        assertEquals("CC0001", new String(serial, 0, serialLength[0], "UTF-16LE"));
        card.serialNumber = "CC0001-2026-1218";
        // A 16-character serial fills the 32-byte buffer exactly.
        assertTrue(hif.getSerialNumber(serial, serialLength));
        assertEquals("CC0001-2026-1218", new String(serial, 0, serialLength[0], "UTF-16LE"));
        assertFalse("caller's buffer too small", hif.getSerialNumber(new byte[4], serialLength));
        assertTrue(hif.Close());
        assertFalse(hif.IsDevSet());
        assertFalse("not opened", new HardwareInterface(HWType.eUSB).getSerialNumber(serial, serialLength));
    }

    @Test
    public void errorBitsTimeExtensionsAndARemovedCard() {
        HardwareInterface hif = opened();
        CcidTransport transport = new CcidTransport();
        assertEquals(0, transport.powerOff(hif, (byte) 0, (byte) 0, new byte[261], new int[1]));

        card.failNextWith = 0xFE;
        transfer(transport, hif, SELECT, 2);
        // Status 0x40 (command failed) goes in the high byte and the forced error 0xFE in the low
        // byte.
        assertEquals(0x40FE, transport.getLastError());
        card.failNextWith = 0xF6;
        // A failed slot-status query returns 2, the same code as the failed transfer above.
        assertEquals(2, transport.getSlotStatusOf(hif, (byte) 0, new byte[1], new byte[1]));
        assertEquals(0x40F6, transport.getLastError());

        card.timeExtensions = 3;
        long start = System.currentTimeMillis();
        assertArrayEquals(card.answers.get(CcidCardReader.toHex(SELECT)), transfer(transport, hif, SELECT, 0));
        // Three time extensions must take at least 240 ms, so at least 80 ms each on average.
        assertTrue(System.currentTimeMillis() - start >= 240);
        card.timeExtensions = 0;

        card.cardPresent = false;
        transfer(transport, hif, SELECT, 5);
        // Status 0x02 (no card) with error 0; transferBlock itself returns 5.
        assertEquals(0x0200, transport.getLastError());
    }

    @Test
    public void initRefusesWhatIsNotAUsableReader() {
        // A printer offers no CCID interface.
        expectRefused(UsbPrinter.attach(manager), "UsbInterface is null");
        // A CCID-class interface with only a bulk OUT endpoint (address 0x02, direction bit
        // clear), so the IN endpoint is missing.
        UsbDevice outOnly = UsbStandIns.device("/dev/bus/usb/001/012", 1, 2, "half reader",
                new UsbInterface(0, 0, "ccid", UsbConstants.USB_CLASS_CSCID, 0, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
        ShadowStandInUsbConnection.attach(manager, outOnly, card);
        expectRefused(outOnly, "not all endpoints found");
        UsbDevice reader = card.attach(manager);
        // Re-adding the device with false withdraws the USB permission, so Init refuses the
        // otherwise usable reader.
        shadowOf(manager).addOrUpdateUsbDevice(reader, false);
        expectRefused(reader, "USB Device Permission denied");
    }

    /**
     * Passes only if Init throws IllegalArgumentException with exactly this message; any other
     * exception type propagates and fails the test.
     */
    private void expectRefused(UsbDevice device, String why) {
        try {
            new HardwareInterface(HWType.eUSB).Init(manager, device);
            fail(why);
        } catch (IllegalArgumentException e) {
            assertEquals(why, e.getMessage());
        }
    }
}
