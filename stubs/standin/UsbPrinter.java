/*
 * Stand-in for a USB receipt printer: a device with one printer-class (7) interface and a bulk
 * OUT endpoint. Every byte it is sent is kept in Kept's usb-printer.bin. Needs
 * ShadowStandInUsbConnection in the Robolectric run.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class UsbPrinter implements ShadowStandInUsbConnection.Device {

    /** Plugs a USB printer into the manager and answers the device. */
    public static UsbDevice attach(UsbManager manager) {
        UsbDevice device = UsbStandIns.device("/dev/bus/usb/001/007", 0x0483, 0x5720, "USB Printer",
                new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
        ShadowStandInUsbConnection.attach(manager, device, new UsbPrinter());
        return device;
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
            return -1;
        }
        Kept.append(Kept.USB_PRINTER, buffer, offset, length);
        return length;
    }

    @Override
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        return -1;
    }
}
