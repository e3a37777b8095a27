package brisato.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

public final class CcidSession {
    private CcidTransport transport;
    private CcidUsbChannel channel;
    private HardwareInterface hif = new HardwareInterface(HWType.eUSB);

    public CcidSession(UsbManager manager, UsbDevice device, CcidTransport transport) {
        this.transport = transport;
        this.channel = new CcidUsbChannel();
        this.channel.open(manager, device);
        try {
            this.hif.Init(manager, device);
        } catch (IllegalArgumentException e) {
            // no reader: hif stays unset and every call answers 255
        }
    }

    public final int powerOn() {
        if (!hif.IsDevSet() || transport == null) {
            return 255;
        }
        return this.transport.powerOnSlot(hif, (byte) 0);
    }

    public final int readStatus(int[] informations) {
        byte[] status = new byte[2];
        byte[] params = new byte[2];
        int errorCode = 255;
        if (hif.IsDevSet() && transport != null) {
            errorCode = transport.getSlotStatusOf(hif, (byte) 0, status, params);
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
        hif.Close();
    }
}
