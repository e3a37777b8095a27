/*
 * Builds the UsbDevice of a USB stand-in: one configuration, one interface, its endpoints.
 */
package standin;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Builds a one-configuration, one-interface UsbDevice with fixed manufacturer and version, whose
 * serial reader answers 0001 to every package.
 */
public final class UsbStandIns {
    private UsbStandIns() {
    }

    public static UsbDevice device(String name, int vendorId, int productId, String productName,
            UsbInterface usbInterface, UsbEndpoint... endpoints) {
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", productName, "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }
}
