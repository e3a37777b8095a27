/*
 * Finds a smart-card class interface on an Android USB device, claims it, and moves bytes over its
 * bulk OUT and bulk IN endpoints. open must succeed before sendPackets or readStatus do anything;
 * until then, and after close, both return false. A ReentrantLock taken with tryLock lets one
 * transfer run at a time per channel, and a busy channel makes a call return false instead of
 * waiting.
 */
package brisato.ccid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class CcidUsbChannel {

    private UsbDeviceConnection connection;
    private Lock lock;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;
    private UsbInterface iface;
    private UsbDevice device;
    /**
     * Set only at the end of a fully successful open; together with device it forms the isReady
     * check.
     */
    private boolean connected;

    public CcidUsbChannel() {
        reset();
        lock = new ReentrantLock();
    }

    private boolean isReady() {
        return device != null && connected;
    }

    private void reset() {
        iface = null;
        bulkIn = null;
        bulkOut = null;
        device = null;
        connection = null;
        connected = false;
    }

    /**
     * Releases the interface and the UsbDeviceConnection that open took, then drops the references.
     */
    public final boolean close() {
        // With no connection, close only clears the references and still returns true.
        if (connection != null) {
            connection.releaseInterface(iface);
            connection.close();
        }
        reset();
        return true;
    }

    public final boolean open(UsbManager manager, UsbDevice usbDevice) throws IllegalArgumentException {
        if (usbDevice == null || manager == null) {
            return false;
        }

        // device is kept even when a later step fails, but connected stays false, so isReady still
        // rejects transfers.
        device = usbDevice;

        // Choose CCID interface
        int ifaceCount = device.getInterfaceCount();
        // The loop does not stop at a match, so the last interface with the smart-card class and
        // subclass 0 is the one kept.
        for (int i = 0; i < ifaceCount; ++i) {
            UsbInterface candidateIface = device.getInterface(i);
            if (candidateIface.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID
                    && candidateIface.getInterfaceSubclass() == 0) {
                iface = candidateIface;
            }
        }

        if (iface == null) {
            return false;
        }

        // Choose IN&OUT bulk endpoints
        int endpointCount = iface.getEndpointCount();
        // As with interfaces, the last bulk endpoint in each direction wins; endpoints of other
        // transfer types are skipped.
        for (int i = 0; i < endpointCount; ++i) {
            UsbEndpoint candidateEndpoint = iface.getEndpoint(i);
            if (candidateEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (candidateEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    bulkOut = candidateEndpoint;
                } else {
                    bulkIn = candidateEndpoint;
                }
            }
        }

        if (bulkOut == null || bulkIn == null) {
            return false;
        }

        connection = manager.openDevice(device);
        if (connection == null) {
            return false;
        }
        // force set to true lets Android detach a kernel driver that holds the interface; if the
        // claim is refused, the connection is closed and dropped.
        if (!connection.claimInterface(iface, true)) {
            connection.close();
            connection = null;
            return false;
        }

        connected = true;
        return true;
    }

    public final boolean sendPackets(byte[] src, int size) throws IOException,
            IllegalArgumentException {
        if (!isReady()) {
            return false;
        }

        // Data goes out in chunks no larger than the endpoint's packet size; e.g. 150 bytes with
        // 64-byte packets go as 64, 64 and 22.
        int maxPacketSize = bulkOut.getMaxPacketSize();
        byte[] dst = new byte[maxPacketSize];

        // A busy lock returns false before anything is sent.
        if (!lock.tryLock()) {
            return false;
        }

        int offset = 0;
        do {
            int currentChunkSize = maxPacketSize;
            // Clamps the last chunk; with size 0 the do-while still runs once and sends a
            // zero-length transfer.
            if (offset + currentChunkSize >= size)
                currentChunkSize = size - offset;

            for (int i = 0; i < maxPacketSize; i++) {
                dst[i] = 0;
            }

            System.arraycopy(src, offset, dst, 0, currentChunkSize);
            // The timeout is in milliseconds, so each chunk may wait up to 1000 seconds; a
            // negative result stops the send, and chunks already written stay sent.
            if (connection.bulkTransfer(bulkOut, dst, currentChunkSize, 1000000) < 0) {
                lock.unlock();
                return false;
            }

            // Advancing by the full packet size is exact, because only the last chunk can be
            // shorter.
            offset += maxPacketSize;
        } while (offset < size);

        lock.unlock();
        return true;
    }

    public final boolean readStatus(byte[] buffer, int[] result) throws IOException, IllegalArgumentException {
        if (!isReady()) {
            return false;
        }

        if (!lock.tryLock()) {
            return false;
        }

        // result[0] is the size asked for on entry and the count read on return.
        result[0] = connection.bulkTransfer(bulkIn, buffer, result[0], 1000000);
        lock.unlock();
        // A negative count from bulkTransfer marks failure; a zero-length read still counts as
        // success.
        return result[0] >= 0;
    }
}
