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
        if (channel == null || transport == null) {
            return 255;
        }
        return this.transport.powerOn(channel);
    }

    public final int readStatus(int[] informations) {
        byte[] status = new byte[2];
        byte[] params = new byte[2];
        int errorCode = 255;
        if (channel != null && transport != null) {
            errorCode = transport.getSlotStatus(channel, status, params);
            // params[1] is sign-extended and shifted right by 8, which yields 0 or -1; a negative
            // value turns informations[0] into -1.
            informations[0] = status[0] | (params[1] >> 8);
        }

        return errorCode;
    }

    public final void close() {
        if (channel != null) {
            channel.close();
        }
    }
}
