package com.brirevia.pos.app.xprinter;

import static com.brirevia.pos.app.xprinter.PrinterTestSupport.bytes;
import static com.brirevia.pos.app.xprinter.PrinterTestSupport.count;
import static com.brirevia.pos.app.xprinter.PrinterTestSupport.kept;
import static com.brirevia.pos.app.xprinter.PrinterTestSupport.output;
import static com.brirevia.pos.app.xprinter.PrintUtilTest.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbManager;

import io.dcloud.common.DHInterface.IWebview;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BluetoothPrinter;
import standin.Kept;
import standin.NetworkPrinter;
import standin.ShadowStandInUsbConnection;
import standin.UsbPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInUsbConnection.class)
public class PluginPrinterTest {
    private static final byte[] DRAWER_PULSE = bytes(0x1B, 0x70, 0x00, 0x1E, 0xFF, 0x00);

    @Rule
    public PrinterTestSupport support = new PrinterTestSupport();

    private NetworkPrinter networkPrinter;
    private IWebview webview;

    @Before
    public void setUp() throws Exception {
        networkPrinter = NetworkPrinter.start(9100);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        webview = new IWebview() {
            public Activity getActivity() {
                return activity;
            }
        };
    }

    @After
    public void tearDown() throws Exception {
        networkPrinter.close();
    }

    private static JSONObject on(String printType, JSONObject printInfo) throws Exception {
        (printInfo.has("printer") ? printInfo.getJSONObject("printer") : printInfo).put("printType", printType);
        return printInfo;
    }

    /** Calls the plug-in as the web runtime does and answers the page's callback line. */
    private String call(final boolean print, JSONObject printInfo) throws Exception {
        final JSONArray args = new JSONArray().put("cb7").put(printInfo.toString());
        String out = output(new Runnable() {
            public void run() {
                if (print) {
                    new PluginPrinter().print(webview, args);
                } else {
                    new PluginPrinter().openCashBox(webview, args);
                }
            }
        });
        networkPrinter.awaitConnectionsClosed();
        return out.trim();
    }

    private static void assertReceipt(byte[] printed) {
        assertEquals(1, count(printed, "结账明细单【堂吃】"));
        assertEquals(1, count(printed, "应付金额:￥46.26"));
        assertEquals(1, count(printed, DRAWER_PULSE));
    }

    @Test
    public void networkPrinterPrintsTheOrderReceiptWithLogoAndQrCode() throws Exception {
        assertEquals("callback cb7 status 1: [\"打印成功...\"]", call(true, sample("receipt-order.json")));
        byte[] printed = kept(Kept.NETWORK_PRINTER);
        assertReceipt(printed);
        assertEquals("logo and QR code", 2, count(printed, bytes(0x1D, 0x76, 0x30, 0x00)));
        assertEquals(1, count(printed, bytes(0x1D, 'V', 65, 100)));
    }

    @Test
    public void builtInPrinterPrintsTheOrderReceiptAndOpensTheDrawer() throws Exception {
        assertTrue(call(true, on("COM", sample("receipt-order.json"))).endsWith("[\"打印成功...\"]"));
        byte[] printed = kept(Kept.BUILTIN_PRINTER);
        assertEquals(1, count(printed, "结账明细单【堂吃】"));
        assertEquals(2, count(printed, bytes(0x1D, 0x76, 0x30, 0x00)));
        assertEquals(1, count(printed, bytes(0x1D, 'V', 1)));
        assertEquals("open\nclose\n", new String(kept(Kept.DRAWER), StandardCharsets.US_ASCII));
    }

    @Test
    public void usbPrinterPrintsTheOrderReceipt() throws Exception {
        UsbPrinter.attach((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
        assertTrue(call(true, on("USB", sample("receipt-order.json"))).endsWith("[\"打印成功...\"]"));
        byte[] printed = kept(Kept.USB_PRINTER);
        assertReceipt(printed);
        assertEquals(1, count(printed, bytes(0x1B, 0x40)));
        assertEquals(1, count(printed, bytes(0x1D, 0x56, 0x41, 0x64)));
    }

    @Test
    public void bluetoothPrinterPrintsTheOrderReceiptWithQrCommand() throws Exception {
        BluetoothPrinter printer = BluetoothPrinter.attach(RuntimeEnvironment.getApplication());
        assertTrue(call(true, on("BT", sample("receipt-order.json"))).endsWith("[\"打印成功...\"]"));
        printer.awaitDrained();
        byte[] printed = kept(Kept.BLUETOOTH_PRINTER);
        assertReceipt(printed);
        String qr = sample("receipt-order.json").getJSONObject("loginInfo").getString("PrintQrCode");
        assertEquals(1, count(printed, "\u001d(k" + (char) (qr.length() + 3) + "\u00001P0" + qr));
        assertEquals(1, count(printed, bytes(0x1D, 0x56, 0x41, 0x64)));
    }

    @Test
    public void memberCardSlipAndKitchenTicketsAndCopies() throws Exception {
        call(true, sample("receipt-card.json"));
        byte[] slip = kept(Kept.NETWORK_PRINTER);
        assertEquals(1, count(slip, "会员卡交易票据"));
        assertEquals("no logo without an order", 0, count(slip, bytes(0x1D, 0x76, 0x30)));

        BluetoothPrinter printer = BluetoothPrinter.attach(RuntimeEnvironment.getApplication());
        call(true, on("BT", sample("kitchen-dyzd.json")));
        printer.awaitDrained();
        byte[] kitchen = kept(Kept.BLUETOOTH_PRINTER);
        assertEquals(1, count(kitchen, "点餐单【追加＋删单】"));
        assertEquals(1, count(kitchen, bytes(0x1D, 0x56, 0x41, 0x64)));

        JSONObject labels = on("COM", sample("labels.json"));
        labels.getJSONObject("printer").put("copies", 2);
        call(true, labels);
        byte[] printed = kept(Kept.BUILTIN_PRINTER);
        assertEquals(4, count(printed, "PRINT 1"));
        assertEquals(2, count(printed, bytes(0x1D, 'V', 1)));
    }

    @Test
    public void builtInPrinterPrintsTheProductSalesReport() throws Exception {
        assertTrue(call(true, on("COM", sample("product-sales.json"))).endsWith("[\"打印成功...\"]"));
        byte[] printed = kept(Kept.BUILTIN_PRINTER);
        assertEquals(1, count(printed, "商品统计单"));
        assertEquals(1, count(printed, bytes(0x1D, 'V', 1)));
    }

    @Test
    public void drawerOpensOnNetworkBuiltInAndUsbButNotBluetooth() throws Exception {
        UsbPrinter.attach((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
        for (String printType : new String[]{"WIFI", "COM", "USB", "BT"}) {
            assertTrue(call(false, on(printType, sample("drawer.json"))).endsWith("[\"打开钱箱成功...\"]"));
        }
        assertEquals(1, count(kept(Kept.NETWORK_PRINTER), DRAWER_PULSE));
        assertEquals("open\nclose\n", new String(kept(Kept.DRAWER), StandardCharsets.US_ASCII));
        assertEquals(1, count(kept(Kept.USB_PRINTER), DRAWER_PULSE));
        assertEquals(0, kept(Kept.BLUETOOTH_PRINTER).length);
    }

    @Test
    public void failuresAreAnswered() throws Exception {
        JSONObject unreachable = sample("receipt-order.json");
        unreachable.getJSONObject("printer").put("IP", "127.0.0.2");
        assertTrue(call(true, unreachable).endsWith("[\"打印失败...\"]"));
        assertTrue(call(false, new JSONObject().put("printType", "WIFI").put("IP", "127.0.0.2")).endsWith("[\"数据发送错误...\"]"));
        assertTrue(call(true, sample("mistake-no-printer.json")).endsWith("[\"数据发送错误...\"]"));

        System.setProperty("standin.builtin.absent", "true");
        assertTrue(call(true, on("COM", sample("receipt-order.json"))).endsWith("[\"打印失败...\"]"));
        assertEquals(0, kept(Kept.BUILTIN_PRINTER).length);
        assertEquals(0, kept(Kept.NETWORK_PRINTER).length);

        System.clearProperty("standin.builtin.absent");
        JSONObject noLoginInfo = sample("receipt-order.json");
        noLoginInfo.remove("loginInfo");
        assertTrue("fails after connecting", call(true, noLoginInfo).endsWith("[\"打印失败...\"]"));
        assertTrue(call(true, on("COM", noLoginInfo)).endsWith("[\"打印失败...\"]"));
    }
}
