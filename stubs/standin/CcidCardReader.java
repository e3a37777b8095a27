/*
 * Stand-in for a USB CCID smart-card reader with a card in it: a device with one CCID interface
 * (class 0x0B, subclass 0), bulk OUT and IN endpoints and an interrupt IN endpoint. It answers
 * each CCID message as a reader does, echoing slot and sequence: IccPowerOn with a DataBlock
 * holding the ATR, IccPowerOff and GetSlotStatus with a SlotStatus, Get/SetParameters with
 * Parameters, XfrBlock with a DataBlock holding the card's answer, Escape with its input echoed;
 * and the device, language and string descriptors. The status byte carries the card's presence
 * (0 active, 1 present but not powered, 2 absent). Its settings are the public fields. Needs
 * ShadowStandInUsbConnection in the Robolectric run.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class CcidCardReader implements ShadowStandInUsbConnection.Device {
    /** The card's answer to reset. */
    public byte[] atr = hex("3B8F8001804F0CA000000306030001000000006A");
    /** The card's answer to each APDU, by the APDU in hex; any other APDU answers 6D00. */
    public final Map<String, byte[]> answers = new HashMap<String, byte[]>();
    public boolean cardPresent = true;
    /** How many "more time" DataBlocks (status 0x80) go before each DataBlock answer. */
    public int timeExtensions;
    /** When not 0, the next command fails with this error byte and the command-failed bit. */
    public int failNextWith;
    public String serialNumber = "CC0001";

    private boolean powered;
    private byte protocol;
    private byte[] parameters = {0x11, 0x00, 0x00, 0x0A, 0x00};
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> replies = new ArrayDeque<byte[]>();

    public CcidCardReader() {
        answers.put("00A4040007A0000000031010", hex("6F108407A0000000031010A5059F6501FF9000"));
    }

    /** Plugs the reader into the manager, with permission, and answers the device. */
    public UsbDevice attach(UsbManager manager) {
        UsbDevice device = UsbStandIns.device("/dev/bus/usb/001/011", 0x072F, 0x90CC, "CCID Reader",
                new UsbInterface(0, 0, "ccid", UsbConstants.USB_CLASS_CSCID, 0, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10));
        ShadowStandInUsbConnection.attach(manager, device, this);
        return device;
    }

    @Override
    public synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            byte[] reply = replies.poll();
            if (reply == null) {
                return -1;
            }
            int count = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, offset, count);
            return count;
        }
        pending.write(buffer, offset, length);
        byte[] message = pending.toByteArray();
        if (message.length >= 10 && message.length >= 10 + littleEndian(message, 1)) {
            pending.reset();
            answer(message);
        }
        return length;
    }

    private void answer(byte[] message) {
        int type = message[0] & 0xFF;
        byte slot = message[5];
        byte sequence = message[6];
        int dataLength = littleEndian(message, 1);
        byte[] data = new byte[dataLength];
        System.arraycopy(message, 10, data, 0, dataLength);
        switch (type) {
            case 0x62: // IccPowerOn
                powered = cardPresent;
                dataBlock(slot, sequence, powered ? atr : new byte[0]);
                break;
            case 0x63: // IccPowerOff
                powered = false;
                reply(0x81, slot, sequence, 0, new byte[0]);
                break;
            case 0x65: // GetSlotStatus
                reply(0x81, slot, sequence, 0, new byte[0]);
                break;
            case 0x61: // SetParameters
                protocol = message[7];
                parameters = data;
                reply(0x82, slot, sequence, protocol, parameters);
                break;
            case 0x6C: // GetParameters
                reply(0x82, slot, sequence, protocol, parameters);
                break;
            case 0x6F: // XfrBlock
                byte[] answer = answers.get(toHex(data));
                dataBlock(slot, sequence, !powered ? new byte[0] : answer != null ? answer : hex("6D00"));
                break;
            case 0x6B: // Escape
                reply(0x83, slot, sequence, 0, data);
                break;
            default: // command not supported: failed, error at offset 0
                replies.add(message(0x81, slot, sequence, 0x40 | presence(), 0, 0, new byte[0]));
        }
    }

    private void dataBlock(byte slot, byte sequence, byte[] data) {
        for (int i = 0; i < timeExtensions; i++) {
            replies.add(message(0x80, slot, sequence, 0x80, 1, 0, new byte[0]));
        }
        reply(0x80, slot, sequence, 0, data);
    }

    private void reply(int type, byte slot, byte sequence, int lastByte, byte[] data) {
        int status = presence();
        int error = 0;
        if (failNextWith != 0) {
            status |= 0x40;
            error = failNextWith;
            failNextWith = 0;
            data = new byte[0];
        }
        replies.add(message(type, slot, sequence, status, error, lastByte, data));
    }

    private int presence() {
        return !cardPresent ? 2 : powered ? 0 : 1;
    }

    private static byte[] message(int type, byte slot, byte sequence, int status, int error, int lastByte, byte[] data) {
        byte[] message = new byte[10 + data.length];
        message[0] = (byte) type;
        message[1] = (byte) data.length;
        message[2] = (byte) (data.length >> 8);
        message[5] = slot;
        message[6] = sequence;
        message[7] = (byte) status;
        message[8] = (byte) error;
        message[9] = (byte) lastByte;
        System.arraycopy(data, 0, message, 10, data.length);
        return message;
    }

    @Override
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        if (request != 0x06) {
            return -1;
        }
        byte[] descriptor;
        if (value == 0x0100) {
            descriptor = new byte[]{18, 1, 0x10, 0x01, 0, 0, 0, 64, 0x2F, 0x07, (byte) 0xCC, (byte) 0x90, 0, 1, 1, 2, 3, 1};
        } else if (value == 0x0300) {
            descriptor = new byte[]{4, 3, 0x09, 0x04};
        } else if ((value >> 8) == 3 && (value & 0xFF) <= 3 && index == 0x0409) { // strings in US English only
            String[] strings = {"Stand-in", "CCID Reader", serialNumber};
            byte[] text = strings[(value & 0xFF) - 1].getBytes(StandardCharsets.UTF_16LE);
            descriptor = new byte[2 + text.length];
            descriptor[0] = (byte) descriptor.length;
            descriptor[1] = 3;
            System.arraycopy(text, 0, descriptor, 2, text.length);
        } else {
            return -1;
        }
        int count = Math.min(length, descriptor.length);
        System.arraycopy(descriptor, 0, buffer, offset, count);
        return count;
    }

    private static int littleEndian(byte[] bytes, int at) {
        return (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8 | (bytes[at + 2] & 0xFF) << 16 | (bytes[at + 3] & 0xFF) << 24;
    }

    public static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
