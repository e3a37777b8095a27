/*
 * Feeds one JSON request to PluginPrinter the way the web runtime would, then reports the bytes
 * that reached the printer files kept by standin.Kept. printType decides both which device is
 * attached beforehand and which kept file is read afterwards. Old kept files are deleted first so
 * that only this run's bytes show. After the call the test waits for the plug-in's own threads and
 * for any Bluetooth drain, then decodes the bytes with show.
 */
package example;

import android.app.Activity;

import com.brirevia.pos.app.xprinter.PluginPrinter;

import io.dcloud.common.DHInterface.IWebview;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BluetoothPrinter;
import standin.Kept;
import standin.ShadowStandInUsbConnection;
import standin.UsbPrinter;

/**
 * Does the web runtime's part for the printer plug-in: calls PluginPrinter's print or
 * openCashBox (-Dcall) with [callbackId, the JSON in -Dinput], its printType replaced by
 * -DprintType when given, waits for the print, and shows what the printer kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInUsbConnection.class)
public class PrinterExample {

    @Test
    public void run() throws Exception {
        // -Dinput has no default and must name a UTF-8 JSON file.
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("input"))), "UTF-8"));
        // The settings are either a nested "printer" object or the top level. Both are inside
        // input, so the override below also reaches the JSON string sent in args.
        JSONObject settings = input.optJSONObject("printer") != null ? input.getJSONObject("printer") : input;
        if (System.getProperty("printType") != null) {
            settings.put("printType", System.getProperty("printType"));
        }
        String printType = settings.optString("printType");
        // USB, BT and COM each pick their own file. Any other printType, including a missing one
        // (optString gives ""), falls through to the network printer.
        String kept = "USB".equals(printType) ? Kept.USB_PRINTER : "BT".equals(printType) ? Kept.BLUETOOTH_PRINTER
                : "COM".equals(printType) ? Kept.BUILTIN_PRINTER : Kept.NETWORK_PRINTER;
        // Deleting first means a file that does not exist later shows the call wrote nothing; show
        // then reports 0 bytes.
        Kept.file(kept).delete();
        Kept.file(Kept.DRAWER).delete();

        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if ("USB".equals(printType)) {
            UsbPrinter.attach((android.hardware.usb.UsbManager) activity.getSystemService(Activity.USB_SERVICE));
        }
        BluetoothPrinter bluetoothPrinter = "BT".equals(printType) ? BluetoothPrinter.attach(RuntimeEnvironment.getApplication()) : null;

        IWebview webview = new IWebview() {
            public Activity getActivity() {
                return activity;
            }
        };
        // The arguments as the plug-in reads them: the callback id first, then the whole request
        // as one JSON string.
        JSONArray args = new JSONArray().put("cb1").put(input.toString());
        if ("openCashBox".equals(System.getProperty("call", "print"))) {
            new PluginPrinter().openCashBox(webview, args);
        } else {
            new PluginPrinter().print(webview, args);
        }
        // Joins every live thread whose class sits in the plug-in's package. A thread started
        // after this snapshot is not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("com.brirevia.pos.app.xprinter.")) {
                thread.join();
            }
        }
        if (bluetoothPrinter != null) {
            bluetoothPrinter.awaitDrained();
        }
        Thread.sleep(300);
        show(Kept.file(kept));
        if (Kept.file(Kept.DRAWER).exists()) {
            System.out.print("drawer: " + new String(Files.readAllBytes(Kept.file(Kept.DRAWER).toPath()), "US-ASCII"));
        }
    }

    /** Prints the kept bytes: GBK text as it is, control bytes as [hex], raster images as their size. */
    private static void show(File file) throws Exception {
        byte[] bytes = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        System.out.println("kept " + bytes.length + " bytes in " + file);
        StringBuilder out = new StringBuilder();
        int textStart = 0;
        // The loop runs one step past the end so that the last text run is flushed when i ==
        // bytes.length. LF and CR count as text, not control bytes.
        for (int i = 0; i <= bytes.length; i++) {
            boolean control = i < bytes.length && (bytes[i] & 0xFF) < 0x20 && bytes[i] != '\n' && bytes[i] != '\r';
            if (i == bytes.length || control) {
                out.append(new String(bytes, textStart, i - textStart, Charset.forName("GBK")));
            }
            if (!control) {
                continue;
            }
            // In a GS v 0 raster header, bytes 4-5 give the width in bytes and bytes 6-7 the
            // height, each low byte first. For example, 30 00 64 00 means 48 bytes (384 dots) by
            // 100 rows, so 4800 data bytes are skipped and textStart lands after them.
            if (bytes[i] == 0x1D && i + 7 < bytes.length && bytes[i + 1] == 'v' && bytes[i + 2] == '0') {
                int widthBytes = (bytes[i + 4] & 0xFF) + (bytes[i + 5] & 0xFF) * 256;
                int height = (bytes[i + 6] & 0xFF) + (bytes[i + 7] & 0xFF) * 256;
                out.append("[raster image ").append(widthBytes * 8).append('x').append(height).append("]\n");
                i += 7 + widthBytes * height;
            } else {
                // Any other byte below 0x20 prints as hex; for example, ESC prints as [1B].
                out.append(String.format("[%02X]", bytes[i]));
            }
            textStart = i + 1;
        }
        System.out.println(out);
    }
}
