/*
 * Robolectric shadow of UsbDeviceConnection that plugs the USB device stand-ins in: each
 * transfer on a connection goes to the stand-in attached for that connection's device, in place
 * of Robolectric's stock 1 KiB pipe. Give it to a Robolectric run with
 * @Config(shadows = ShadowStandInUsbConnection.class).
 */
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class ShadowStandInUsbConnection extends ShadowUsbDeviceConnection {

    /** A USB device as its host sees it: bulk and control transfers. */
    public interface Device {
        int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length);

        int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length);
    }

    private static final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();

    @RealObject
    private UsbDeviceConnection realConnection;

    /** Plugs the device in, with the app's permission to use it. */
    public static void attach(UsbManager manager, UsbDevice device, Device standIn) {
        devices.put(device.getDeviceName(), standIn);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
    }

    private Device device() {
        UsbDevice usbDevice = ReflectionHelpers.getField(realConnection, "mDevice");
        Device device = devices.get(usbDevice.getDeviceName());
        if (device == null) {
            throw new IllegalStateException("no stand-in attached for " + usbDevice.getDeviceName());
        }
        return device;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return device().bulkTransfer(endpoint, buffer, 0, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        return device().bulkTransfer(endpoint, buffer, offset, length);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return device().controlTransfer(requestType, request, value, index, buffer, 0, length);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        return device().controlTransfer(requestType, request, value, index, buffer, offset, length);
    }
}
