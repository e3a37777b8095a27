/*
 * Calls the printer command methods of Socketmanager, BluetoothPrint and UsbAdmin directly,
 * outside any bill, against NetworkPrinter, BluetoothPrinter and UsbPrinter. It then searches the
 * bytes kept for each printer with count. Each test keeps the same order: attach or start the
 * printer, connect, send commands, close, wait until the printer side has everything, and only
 * then read kept. The last test runs two USB jobs on one UsbAdmin and collects any exception
 * raised on another thread.
 */
package com.brirevia.pos.app.xprinter;

import static com.brirevia.pos.app.xprinter.PrinterTestSupport.bytes;
import static com.brirevia.pos.app.xprinter.PrinterTestSupport.count;
import static com.brirevia.pos.app.xprinter.PrinterTestSupport.kept;
import static com.brirevia.pos.app.xprinter.PrinterTestSupport.output;
import static com.brirevia.pos.app.xprinter.PrintUtilTest.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.BluetoothPrinter;
import standin.Kept;
import standin.NetworkPrinter;
import standin.ShadowStandInUsbConnection;
import standin.UsbPrinter;

/** The printer command calls that the bills themselves don't make. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInUsbConnection.class)
public class PrinterCommandsTest {
    /**
     * This is ESC/POS GS v 0 with mode 0, the raster bit image command, which begins each printed
     * image.
     */
    private static final byte[] RASTER = bytes(0x1D, 0x76, 0x30, 0x00);

    @Rule
    public PrinterTestSupport support = new PrinterTestSupport();

    @Test
    public void networkPrinterCommands() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        NetworkPrinter printer = NetworkPrinter.start(port);
        // The JSON gives only the IP, so the free port is set on mPort before connect.
        Socketmanager manager = new Socketmanager(new JSONObject().put("IP", "127.0.0.1"));
        manager.mPort = port;
        assertTrue(manager.connect());
        assertTrue(manager.getIstate());
        manager.initPos();
        manager.setFontSize(2);
        manager.bold(true);
        manager.bold(false);
        manager.qrCode("abc");
        String order = "订单" + "0123456789".repeat(13);
        manager.qrCode(order);
        manager.barCode("6901234567892", 300, 80);
        manager.printQRCode("abc", 128, 128);
        manager.feedAndCut();
        manager.close();
        printer.awaitConnectionsClosed();
        printer.close();

        byte[] sent = kept(Kept.NETWORK_PRINTER);
        // initPos, setFontSize(2) and bold on and off come out back to back as ESC @, GS ! 0x11,
        // ESC E 0x0F and ESC E 0.
        assertEquals(1, count(sent, bytes(0x1B, '@', 0x1D, 33, 0x11, 0x1B, 69, 0x0F, 0x1B, 69, 0x00)));
        // QR store command: the length byte 6 is the 3 bytes of "abc" plus 3 for 49, 80 and 48.
        assertEquals(1, count(sent, bytes(0x1D, '(', 'k', 6, 0, 49, 80, 48, 'a', 'b', 'c')));
        // "订单" takes 4 bytes in GBK and the digits take 130, so 134 + 3 = 137.
        assertEquals("length of the GBK data plus 3", 1, count(sent, bytes(0x1D, '(', 'k', 137, 0, 49, 80, 48)));
        assertEquals(1, count(sent, order));
        // Each qrCode call ends with the print-symbol command (49, 81, 48), so the two calls give
        // two.
        assertEquals(2, count(sent, bytes(0x1D, '(', 'k', 3, 0, 49, 81, 48)));
        assertEquals("bar code and QR code images", 2, count(sent, RASTER));
        // GS V 65 100 feeds the paper and cuts.
        assertEquals(1, count(sent, bytes(0x1D, 'V', 65, 100)));
    }

    @Test
    public void bluetoothPrinterCommands() throws Exception {
        BluetoothPrinter printer = BluetoothPrinter.attach(RuntimeEnvironment.getApplication());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        LinkedHashSet<BluetoothDevice> paired = new LinkedHashSet<>(adapter.getBondedDevices());
        // The LinkedHashSet keeps insertion order, so this headset comes after the printer, and
        // connect must still choose the printer.
        paired.add(adapter.getRemoteDevice("00:11:22:DD:EE:FF")); // a headset, paired after the printer
        shadowOf(adapter).setBondedDevices(paired);
        BluetoothPrint print = new BluetoothPrint(null);
        assertTrue(print.connect());
        BluetoothDevice connected = ReflectionHelpers.getField(print, "mBluetoothDevice");
        assertEquals("the printer, not the headset", "00:11:22:AA:BB:CC", connected.getAddress());
        print.initPrinter();
        print.lineGap(40);
        print.getBarcodeCmd("12345");
        print.getBarcodeCmd("ABC12345678901234567");
        print.printText("合计");
        print.feedAndCut();
        print.close();
        printer.awaitDrained();

        byte[] sent = kept(Kept.BLUETOOTH_PRINTER);
        // ESC @ from initPrinter is directly followed by ESC 3 40 from lineGap(40).
        assertEquals(1, count(sent, bytes(0x1B, 0x40, 0x1B, 0x33, 40)));
        // GS k 0x49 selects CODE128. The five digits are sent as plain characters in code set B
        // after {B, 7 bytes in all.
        assertEquals(1, count(sent, bytes(0x1D, 0x6B, 0x49, 7, '{', 'B', '1', '2', '3', '4', '5', 0x0A, 0x00)));
        // Length 18 breaks down as follows: {B plus ABC is 5 bytes; {C plus the first 16 digits
        // packed as 8 pairs is 10; {B plus the odd seventeenth digit 7 is 3.
        assertEquals("letters in code set B, the digit run packed in pairs in code set C", 1, count(sent,
                bytes(0x1D, 0x6B, 0x49, 18, '{', 'B', 'A', 'B', 'C', '{', 'C', 12, 34, 56, 78, 90, 12, 34, 56, '{', 'B', '7')));
        assertEquals(1, count(sent, "合计"));
        assertEquals(1, count(sent, bytes(0x1D, 0x56, 0x41, 0x64)));
    }

    @Test
    public void usbPrinterCommands() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbAdmin none = new UsbAdmin(context);
        none.Openusb();
        // With no printer attached, the status says the device is not a printer and sendCommand
        // refuses to send.
        assertEquals("Usb device is not a printer!", none.GetUsbStatus(false));
        assertFalse(none.sendCommand(bytes(0x1B, 0x40)));

        UsbPrinter.attach((android.hardware.usb.UsbManager) context.getSystemService(Context.USB_SERVICE));
        UsbAdmin admin = new UsbAdmin(context);
        admin.Openusb();
        assertEquals("Usb打印机打开成功！", admin.GetUsbStatus(true));
        Bitmap barCode = admin.CreateCode("6901234567892", BarcodeFormat.CODE_128, 320, 64);
        assertEquals(320, barCode.getWidth());
        assertTrue(admin.sendCommand(bytes(0x1B, 0x40)));
        admin.Closeusb();
        assertEquals(1, count(kept(Kept.USB_PRINTER), bytes(0x1B, 0x40)));
    }

    @Test
    public void twoJobsOnOneUsbAdminPrintOneAfterTheOther() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbPrinter.attach((android.hardware.usb.UsbManager) context.getSystemService(Context.USB_SERVICE));
        final UsbAdmin admin = new UsbAdmin(context);
        admin.Openusb();
        final JSONObject shift = sample("shift.json");
        final List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from the print threads land in crashes. The original handler is restored in
        // finally so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            output(() -> {
                admin.threadconnectwritebyusb(shift);
                admin.threadconnectwritebyusb(shift);
            });
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        assertEquals(List.of(), crashes);
        byte[] printed = kept(Kept.USB_PRINTER);
        // Both jobs print in full, each shift report followed by its own cut.
        assertEquals(2, count(printed, "交班时间:"));
        assertEquals(2, count(printed, bytes(0x1D, 0x56, 0x41, 0x64)));
        assertFalse(admin.GetUsbStatus());
    }
}
