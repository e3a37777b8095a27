/*
 * Wraps a CcidSession over one USB device and turns its power and status calls into plain int
 * results. The session opens the USB channel when the reader is constructed, every method goes
 * through that session, and close releases the channel.
 */
package brisato.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class CcidReader {
    private byte[] config;
    private CcidSession session;

    public CcidReader(UsbManager manager, UsbDevice device, byte b) {
        this.session = new CcidSession(manager, device, new CcidTransport());
        this.config = new byte[4];
        this.config[0] = (byte) 0;
        this.config[1] = (byte) 0;
        this.config[2] = (byte) 0;
        this.config[3] = (byte) 3;
    }

    public final int getResponseLength() {
        // The first slot is what readStatus fills; values above 5 make the method return the
        // second slot instead.
        int[] informations = new int[2];
        this.session.readStatus(informations);
        if (informations[0] > 5) {
            return informations[1];
        }
        return informations[0];
    }

    public final int getStatus() {
        int[] informations = new int[1];
        this.session.readStatus(informations);
        // When the power call fails, the code from a fresh status read is returned in its place; 0
        // means the power call succeeded.
        int result = this.session.powerOn();
        if (result != 0) {
            return this.session.readStatus(informations);
        }
        return result;
    }

    public final int getLastError() {
        return this.session.powerOn();
    }

    public final void close() {
        this.session.close();
    }
}
