package brisato.hw;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HardwareInterface {
    private boolean busy;
    private UsbDeviceConnection usbConnection;
    private UsbDevice usbDevice;
    private UsbEndpoint inEndpoint;
    private boolean initialized;
    private Lock lock;
    private Object devObj; // device obj Ext use
    private int ioCounter;
    private UsbManager usbManager;
    private UsbEndpoint outEndpoint;
    private UsbInterface usbInterface;
    private HWType hwType;

    private UsbEndpoint interruptEndpoint;

    /**
     * 构造函数
     *
     * @param Type
     */
    public HardwareInterface(HWType Type) {
        // init variables
        resetState();
        switch (Type) {
            case eEMPTY:
            case eUSB:
            case eRS232: {
                hwType = Type;
                // Create lock
                lock = new ReentrantLock();
                ioCounter = 0;
                busy = false;
            }
            break;
            default: {
                throw new IllegalArgumentException("Hardware Interface HWType is invalid");
            }
        }
    }

    private void resetState() { // resets members that depend on the interface
        usbDevice = null;
        usbInterface = null;
        usbConnection = null;
        outEndpoint = null;
        inEndpoint = null;
        initialized = false;
    }

    /**
     * The timeout argument is ignored; every control transfer uses 1000 ms. pLenth[0] is both the
     * requested length in and the received length out, so a short reply shrinks it for the
     * caller's copy.
     */
    private boolean controlTransfer(int requestType, int request, int value, int index, byte[] pBuff, int[] pLenth, int timeout) {
        try {
            int iRet = usbConnection.controlTransfer(requestType, request, value, index, pBuff, pLenth[0], 1000);
            if (iRet < 0) {
                return false;
            } else if (iRet < pLenth[0]) {
                pLenth[0] = iRet;
            } else {
                pLenth[0] = iRet;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // 获得用户键入串的描述符
    // Param :
    // key - symbol, where to put data from descriptor
    // index - index of string desc
    // wLangId - language id
    private boolean getStringDesc(byte[] key, byte index, int wLangId) {
        // String descriptor requests always ask for 64 bytes; byte 1 of the reply holds the
        // descriptor type.
        byte[] bUnicodeBuf = new byte[64];
        do {
            // Request 0x06 is GET_DESCRIPTOR; the high byte of wValue 0x03 selects a string
            // descriptor and the low byte its index, e.g. index 5 gives 0x0305.
            if (!usbGetDesc(key, UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD, 0x06, 0x0300 | (index & 0xff), (wLangId & 0xffff), bUnicodeBuf, new int[]{64}))
                break;
            // descriptor type must be STRING (3)
            if (bUnicodeBuf[1] != 3)
                break;
            return true;
        } while (false);
        return false;
    }

    /**
     * Returns false when the interface could not be released, true otherwise.
     */
    public boolean Close() {
        // Release device connection which we got from UsbManager
        if (usbConnection != null) {
            if (usbInterface != null) {
                // Release claimed before interface
                if (!usbConnection.releaseInterface(usbInterface)) {
                    usbInterface = null;
                    usbConnection.close();
                    resetState();
                    return false;
                }
                usbInterface = null;
            }
            usbConnection.close();
        }
        resetState();
        return true;
    }

    public boolean Init(UsbManager man, UsbDevice dev) throws IllegalArgumentException {
        boolean ret = true;
        UsbInterface intf;
        UsbDeviceConnection conn;

        // ------------------------------------------------------------------------------------- //
        // Get all device information and connect to it
        // try to get USB device
        if ((dev == null) || (man == null)) {
            throw new IllegalArgumentException("UsbDevice or Manager is null");
        }
        usbDevice = dev;
        usbManager = man;
        devObj = usbDevice; // store for external use

        int interfaceCount = usbDevice.getInterfaceCount();
        for (int nIF = 0; nIF < interfaceCount; nIF++) {
            intf = usbDevice.getInterface(nIF);

            // Only a CCID class interface with subclass 0 is accepted; if several match, the last
            // one found is kept.
            if ((intf.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) &&
                    (intf.getInterfaceSubclass() == 0x0)) {
                // Found smart card interface
                usbInterface = intf;
            }
        }

        // UsbInterface notfound
        if (usbInterface == null) {
            throw new IllegalArgumentException("UsbInterface is null");
        }

        // Bulk endpoints are picked by direction; an interrupt IN endpoint is recorded but is not
        // required.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    outEndpoint = ep;
                } else {
                    inEndpoint = ep;
                }
            } else if ((ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) && (ep.getDirection() == UsbConstants.USB_DIR_IN)) {
                interruptEndpoint = ep;
            }
        }
        // Endpoint checks run before the permission check and openDevice, so a bad device fails
        // without opening a connection.
        if ((outEndpoint == null) || (inEndpoint == null)) {
            // Not all endpoints are found
            throw new IllegalArgumentException("not all endpoints found");
        }
        // If device is found we will create new connection for next operations
        if (usbInterface != null) {
            // check permission from UsbManager
            if (usbManager.hasPermission(usbDevice) == false) {
                throw new IllegalArgumentException("USB Device Permission denied");
            }

            // Open Connection to device to be working with it
            conn = usbManager.openDevice(usbDevice);
            if (conn == null) {
                throw new IllegalArgumentException("UsbDeviceConnection is null");
            }
            // Claim this interface
            if (conn.claimInterface(usbInterface, true) == true) {
                usbConnection = conn;
            }
            // We tried to claim interface, but failed
            else {
                if (conn.claimInterface(usbInterface, false) == true) {
                    usbConnection = conn;
                } else // Claim failed, we can not work with this connection
                {
                    // Close before this connection
                    conn.close();
                    // ret is never returned as false, since the exception is thrown right after.
                    ret = false;
                    throw new IllegalArgumentException("Claim Interface Fail detach kernel(" + false + ")");
                }
            }
        }
        // ----------------------------------------------------------------------------------- //
        initialized = true;
        return ret;
    }

    /**
     * Only true after Init completes; Close clears both fields through resetState.
     */
    public boolean IsDevSet() {
        if ((usbDevice == null) || !initialized)
            return false;
        else
            return true;
    }

    public boolean Rx(byte[] pBuffToRead, int[] nCharNum) throws IOException, IllegalArgumentException {
        // try to lock device for read
        if (!IsDevSet()) {
            throw new IllegalArgumentException("Device is not initialed");
        }
        // tryLock does not wait: if another thread holds the lock, Rx returns false at once
        // without reading.
        if (lock.tryLock() == true) {
            int nActual = 0;
            try {
                // nCharNum[0] is the requested length on entry and the received count on return;
                // the timeout is 1000000 ms.
                nActual = usbConnection.bulkTransfer(inEndpoint, pBuffToRead, nCharNum[0], 1000000);
            } catch (Exception e) {
                nActual = -1;
            }
            if (nActual >= 0) {
                nCharNum[0] = nActual;
                lock.unlock();
                return true;
            }
            lock.unlock();
        }
        return false;
    }

    public boolean Tx(byte[] pBuffToSend, int nCharNum) throws IOException, IllegalArgumentException {
        if (!IsDevSet()) {
            throw new IllegalArgumentException("Device is not initialed");
        }
        // Device is initialed
        int nBufferSize = outEndpoint.getMaxPacketSize();
        byte[] buf = new byte[nBufferSize];
        // try block device and get lock
        if (lock.tryLock() == true) {
            int nDataSend = 0;
            int nActual = 0;
            // Data goes out in chunks of the endpoint's max packet size, e.g. 150 bytes with
            // 64-byte packets sends 64, 64, 22. With nCharNum 0 one empty transfer is still sent.
            do {
                int nSend = 0;
                // it is last packet
                if ((nDataSend + nBufferSize) >= nCharNum) {
                    nSend = nCharNum - nDataSend;
                } else {
                    nSend = nBufferSize;
                }
                // Each chunk goes through a zeroed scratch buffer; only nSend bytes are
                // transferred.
                for (int i = 0; i < buf.length; i++) {
                    buf[i] = 0;
                }
                try {
                    System.arraycopy(pBuffToSend, nDataSend, buf, 0, nSend);
                    nActual = usbConnection.bulkTransfer(outEndpoint, buf, nSend, 1000000);
                } catch (Exception e) {
                    nActual = -1;
                }
                if (nActual < 0) {
                    lock.unlock();
                    return false;
                }
                // Advances by a full packet even if fewer bytes were written, so short writes are
                // not retried.
                nDataSend += nBufferSize; // 开始发送下个数据包

            } while (nDataSend < nCharNum);
            lock.unlock();
            return true;
        }// 锁定
        return false;
    }


    public HWType getHWType() {
        return hwType;
    }

    /*
     *
     * @ get Rx data max packet size
     */
    public int getMaxRxPkLength() {
        return inEndpoint.getMaxPacketSize();
    }

    /*
     *
     * @ get Tx data max packet size
     */
    public int getMaxTxPkLength() {
        return outEndpoint.getMaxPacketSize();
    }

    // 获得串号描述符
    public boolean getSerialNumber(byte[] pSrcBuff, byte[] length)
            throws IOException, IllegalArgumentException {
        int nSerialIndex = 0;
        byte[] bLangBuf = new byte[2];
        byte[] DevBuf = new byte[18];
        // Fetches the 18-byte device descriptor (wValue 0x0100); byte 16 is iSerialNumber.
        if (usbGetDesc(DevBuf, UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD, 0x06, 0x0100, 0,
                new byte[64], new int[]{18}) == false) {
            return false;
        }
        // get Serial Number index
        nSerialIndex = DevBuf[16];
        // Index 0 means the device has no serial number string; this reports length 0 as success.
        if (nSerialIndex == 0) {
            length[0] = 0;
            return true; // 无串号
        }
        // serial number is existed
        byte[] pStringBuffer = new byte[64];
        byte[] pUnicodeBuf = new byte[255];
        // get description buffer
        boolean bRet = getStringDesc(pUnicodeBuf, (byte) 0, 0);
        // get language Id
        if (bRet || (pUnicodeBuf[0] != 4)) {
            bLangBuf[0] = pUnicodeBuf[2];
            bLangBuf[1] = pUnicodeBuf[3];
        }
        // get serial number string with language Id
        if (bRet) {
            // The language ID is the 16-bit little-endian value of the first two bytes.
            boolean bRet1 = getStringDesc(pStringBuffer, (byte) nSerialIndex, (bLangBuf[0] & 0xff)
                    | ((bLangBuf[1] & 0xff) << 8));
            if (bRet1) {
                // Byte 0 of a string descriptor is its total length including the 2-byte header,
                // so the payload is length minus 2; the reply here is capped at 64 bytes.
                length[0] = (byte) (pStringBuffer[0] - 2); // serial num length
                try {
                    // The payload is still UTF-16LE, two bytes per character, exactly as the
                    // device sent it.
                    System.arraycopy(pStringBuffer, 2, pSrcBuff, 0, (length[0])); // copy to
                    // user space
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    // 获得对象
    public Object getmDevObj() {
        return this.devObj;
    }

    // 从设备得到描述
    public boolean usbGetDesc(byte[] pBuff, int bmReqType, int bRequest, int wValue,
                              int wIndex, byte[] tmp, int[] maxLength) {
        if (pBuff == null) {
            throw new IllegalArgumentException("getDesc parameter is invalid");
        }
        boolean status = true;
        // 调用传输
        do {
            // maxLength[0] is updated to the received length, so only received bytes are copied
            // into pBuff.
            if (controlTransfer(bmReqType, bRequest, wValue, wIndex, tmp, maxLength, 1000) == false) {
                status = false;
                break;
            }
            try {
                System.arraycopy(tmp, 0, pBuff, 0, maxLength[0]);
            } catch (Exception e) {
                // status stays true and pBuff keeps what it held
            }
        } while (false);
        return status;
    }
}
