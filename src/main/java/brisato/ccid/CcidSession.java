/*
 * Owns a CcidUsbChannel, opened during construction, and forwards power and status requests
 * through the given CcidTransport over it. The result of open is not checked: a failed open leaves
 * the channel not ready, so later transport calls fail with code 1.
 */
package brisato.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class CcidSession {
    private CcidTransport transport;
    private CcidUsbChannel channel;

    public CcidSession(UsbManager manager, UsbDevice device, CcidTransport transport) {
        this.transport = transport;
        this.channel = new CcidUsbChannel();
        this.channel.open(manager, device);
    }

    public final int powerOn() {
        // 255 marks a missing channel or transport and is kept apart from the transport's own
        // result codes.
        if (channel == null || transport == null) {
            return 255;
        }
        return this.transport.powerOn(channel);
    }

    public final int readStatus(int[] informations) {
        byte[] status = new byte[2];
        byte[] params = new byte[2];
        int errorCode = 255;
        // informations[0] is written only when both parts exist; the returned value is the
        // transport's code, not the combined status.
        if (channel != null && transport != null) {
            errorCode = transport.getSlotStatus(channel, status, params);
            // params[1] is the high byte above the status byte.
            informations[0] = status[0] | ((params[1] & 255) << 8);
        }

        return errorCode;
    }

    public final void close() {
        if (channel != null) {
            channel.close();
        }
    }
}
