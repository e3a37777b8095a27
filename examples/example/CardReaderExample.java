/*
 * Runs the card-reader flow once against a CcidCardReader attached to the Robolectric UsbManager,
 * and prints each result instead of asserting it. CcidReader is opened and closed first only to
 * report status. After that, one HardwareInterface opened by Init carries every CcidTransport
 * call, and each call fills caller-sized arrays plus a length array. The ATR from the first
 * transport call feeds AtrParser, and the parser's table feeds setParameters, so these steps must
 * run in this order.
 */
package example;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import brisato.ccid.AtrParser;
import brisato.ccid.CcidReader;
import brisato.ccid.CcidTransport;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.CcidCardReader;
import standin.ShadowStandInUsbConnection;

/**
 * Does the app's part for the card reader: with the CCID reader stand-in attached, opens
 * CcidReader, then through HardwareInterface and CcidTransport powers the card, picks its
 * protocol table (-DprotocolType), sets and gets the parameters, sends the APDU in -Dapdu, reads
 * the serial number and closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInUsbConnection.class)
public class CardReaderExample {

    @Test
    public void run() throws Exception {
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice device = new CcidCardReader().attach(manager);

        // Slot 0; CcidReaderTest expects status 0, response length 1 and last error 0 here. The
        // reader is closed before the device is opened again through HardwareInterface, so the two
        // never hold it at the same time.
        CcidReader reader = new CcidReader(manager, device, (byte) 0);
        System.out.println("reader status " + reader.getStatus() + ", response length " + reader.getResponseLength()
                + ", last error " + reader.getLastError());
        reader.close();

        HardwareInterface hif = new HardwareInterface(HWType.eUSB);
        // Init throws IllegalArgumentException for a device with no CCID interface, without both
        // bulk endpoints, or without permission, and it returns true for the attached reader.
        hif.Init(manager, device);
        CcidTransport transport = new CcidTransport();
        byte[] atr = new byte[261];
        int[] atrLength = new int[1];
        // CcidReaderTest shows that this call fills atr with the card's ATR and sets atrLength[0]
        // to its size; the copy below keeps only those bytes.
        int result = transport.powerOff(hif, (byte) 0, (byte) 0, atr, atrLength);
        atr = Arrays.copyOf(atr, atrLength[0]);
        System.out.println("power on: " + result + ", ATR " + CcidCardReader.toHex(atr));

        // The table is chosen by protocol type (default 3) and by the two-byte version that
        // AtrParserTest uses, with 1.19 and later taking the current table. For example, type 3
        // gives the 7-byte T=1 table, and type 2 on an older reader gives a length of 0.
        AtrParser parser = new AtrParser(atr, Byte.parseByte(System.getProperty("protocolType", "3")));
        System.out.println("protocol table " + CcidCardReader.toHex(Arrays.copyOf(parser.table, parser.length)));
        byte[] parameters = new byte[32];
        int[] parametersLength = new int[1];
        byte[] protocol = {(byte) (parser.length == 7 ? 1 : 0)}; // T=1 data is 7 bytes, T=0 data 5
        result = transport.setParameters(hif, (byte) 0, parser.table, parser.length, parameters, parametersLength, protocol);
        System.out.println("set parameters: " + result);
        // getParameters overwrites protocol and parametersLength, so what prints is the reader's
        // answer, not what was sent.
        result = transport.getParameters(hif, (byte) 0, parameters, parametersLength, protocol);
        System.out.println("get parameters: " + result + ", protocol T=" + protocol[0] + ", "
                + CcidCardReader.toHex(Arrays.copyOf(parameters, parametersLength[0])));

        byte[] apdu = CcidCardReader.hex(System.getProperty("apdu", "00A4040007A0000000031010"));
        byte[] answer = new byte[261];
        int[] answerLength = new int[1];
        result = transport.transferBlock(hif, (byte) 0, (byte) 0, new byte[2], apdu, apdu.length, answer, answerLength);
        System.out.println("APDU " + CcidCardReader.toHex(apdu) + ": " + result + ", answer "
                + CcidCardReader.toHex(Arrays.copyOf(answer, answerLength[0])));

        byte[] serial = new byte[64];
        // The length comes back as a byte count held in one byte; a six-character serial is 12
        // bytes of UTF-16LE.
        byte[] serialLength = new byte[1];
        hif.getSerialNumber(serial, serialLength);
        System.out.println("serial number " + new String(serial, 0, serialLength[0], StandardCharsets.UTF_16LE));
        hif.Close();
    }
}
