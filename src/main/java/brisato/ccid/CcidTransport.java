/*
 * Builds a fixed ten-byte CCID message header, sends it with an optional payload, and turns the
 * reader's reply status into small integer codes. powerOn and getSlotStatus go through a
 * CcidUsbChannel with a per-object sequence counter and no lock. The HardwareInterface calls share
 * one static sequence counter and this object's non-blocking lock. Results are 0 for success, 1
 * for a transport or reply-type failure, 2 when the reader reports a failed command, 3 when
 * another thread holds the lock, and 5 or 17 from the low status bits; only the HardwareInterface
 * calls record lastError.
 */
package brisato.ccid;

import brisato.hw.HardwareInterface;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class CcidTransport {
    /**
     * Incremented by each HardwareInterface request and wraps within the byte range, so the
     * request after 256 others reuses 0.
     */
    private static byte sharedSequence = (byte) 0;
    /**
     * Holds the reply status byte shifted up 8 plus the reader's error byte, e.g. status 0x41 and
     * error 0xFE give 16894; reset to 0 at the start of each HardwareInterface call that gets the
     * lock.
     */
    private int lastError;
    public byte state = 0;
    public byte[] buffer = new byte[2];
    public byte lastStatus = (byte) 0;
    /**
     * Taken with tryLock only, so a call made while another thread holds it returns 3 at once
     * instead of waiting.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Counts requests for the CcidUsbChannel calls only, per instance, unlike sharedSequence.
     */
    private byte sequence = (byte) 0;

    public CcidTransport() {
        // every new transport restarts the shared sequence counter
        sharedSequence = (byte) 0;
    }

    public final int getLastError() {
        return this.lastError;
    }

    /**
     * Sends message type 0x63 with three zero parameter bytes; the status and params arrays are
     * local, so only the result code comes back.
     */
    public final int powerOn(CcidUsbChannel channel) {
        byte[] status = new byte[1];
        byte[] params = new byte[2];
        return exchangeViaChannel(channel,
                (byte) 0x63, new byte[3], status, params);
    }

    /**
     * status[0] gets reply byte 7 on any 0x81 reply, and params[0] gets reply byte 9 only when the
     * top four status bits are clear.
     */
    public final int getSlotStatus(CcidUsbChannel channel, byte[] status, byte[] params) {
        return exchangeViaChannel(channel,
                (byte) 0x65, new byte[3], status, params);
    }

    /**
     * Sends a ten-byte request with no payload and reads at most ten bytes back. It takes no lock
     * and leaves lastError untouched.
     */
    private int exchangeViaChannel(CcidUsbChannel channel, byte cmd, byte[] hdrData, byte[] status,
            byte[] params) throws NullPointerException {
        byte[] request = new byte[10];
        byte[] response = new byte[10];
        int[] responseLen = new int[1];
        try {
            request[0] = cmd; // message type
            request[1] = 0; // length 0
            request[2] = 0;
            request[3] = 0;
            request[4] = 0;
            request[5] = 0; // slot 0
            // Post-increment, so the first request after construction carries 0.
            request[6] = this.sequence++;
            request[7] = hdrData[0]; // parameters
            request[8] = hdrData[1];
            request[9] = hdrData[2];

            // At most ten bytes are asked for, the size of a reply header.
            responseLen[0] = 10;
            if (channel.sendPackets(request, 10) && channel.readStatus(response, responseLen)) {
                // 129 (0x81) is the only reply type accepted; another type, a failed send or a
                // failed read all fall through to 1.
                if ((response[0] & 255) == 129) {
                    int statusField = response[7] & 255;
                    status[0] = response[7];
                    // Any of the top four status bits set gives 2; for example status 0x40 gives 2
                    // while 0x01 gives 0.
                    if ((statusField & 0xf0) == 0) {
                        params[0] = response[9];
                        return 0;
                    }
                    return 2;
                }
            }
            return 1;
        } catch (Exception e) {
            return 1;
        }
    }

    public final int setParameters(HardwareInterface hif, byte channel, byte[] cmdData,
            int cmdLen, byte[] resp, int[] respLen, byte[] protocol) {
        // Message 0x61 with cmdLen bytes of cmdData as payload and protocol[0] in header byte 7;
        // exchangeExtended fills resp and protocol on success.
        return exchangeExtended(hif,
                (byte) 0x61, channel, cmdData, cmdLen, resp, respLen, protocol);
    }

    public final int getSlotStatusOf(HardwareInterface hif, byte channel, byte[] status,
            byte[] params) {
        // Same short exchange as getSlotStatus, but over a HardwareInterface with a chosen slot,
        // the shared sequence and the lock.
        return exchangeShort(hif,
                (byte) 0x65, channel, new byte[3], status, params);
    }

    public final int powerOnSlot(HardwareInterface hif, byte channel) {
        byte[] status = new byte[1];
        byte[] params = new byte[2];
        // Message 0x63 through exchangeShort; status and params are local, so only the result code
        // comes back.
        return exchangeShort(hif, (byte) 0x63, channel, new byte[3], status, params);
    }

    /**
     * Ten-byte request with no payload; on an accepted 0x81 reply whose status has bits 4 to 7 set
     * it records lastError, e.g. status 0x40 and error 0x05 give 16389.
     */
    private int exchangeShort(HardwareInterface hif, byte cmd, byte channel, byte[] cmdData,
            byte[] status, byte[] params) throws NullPointerException {
        // Stays 1 unless a 0x81 reply arrives, so a failed Tx or Rx, another reply type or an
        // exception all give 1.
        int errorCode = 1;
        byte[] request = new byte[10];
        byte[] response = new byte[10];
        int[] responseLen = new int[1];
        if (this.lock.tryLock()) {
            this.lastError = 0;
            try {
                request[0] = cmd;
                request[1] = (byte) 0;
                request[2] = (byte) 0;
                request[3] = (byte) 0;
                request[4] = (byte) 0;
                request[5] = channel;
                // Shared across instances, and the constructor of any new CcidTransport resets it
                // to 0.
                request[6] = sharedSequence++;
                request[7] = cmdData[0];
                request[8] = cmdData[1];
                request[9] = cmdData[2];
                responseLen[0] = 10;
                // The && means Rx runs only after Tx has succeeded.
                if (hif.Tx(request, 10) && hif.Rx(response, responseLen)) {
                    if ((response[0] & 255) == 129) {
                        int statusField = response[7] & 255;
                        status[0] = response[7];
                        if ((statusField & 0xf0) == 0) {
                            params[0] = response[9];
                            errorCode = 0;
                        } else {
                            errorCode = 2;
                            this.lastError = (statusField << 8) + (response[8] & 255);
                        }
                    }
                }
            } catch (Exception e) {
                // the result stays 1, a transport failure
            }
            // Reached on each path that took the lock, also after a caught exception, so the lock
            // is released before the result returns.
            this.lock.unlock();
            return errorCode;
        }
        return 3;
    }

    public final int powerOff(HardwareInterface hif, byte channel, byte powerSelect, byte[] resp,
            int[] respLen) {
        byte[] cmdData = new byte[3];
        // Message 98 (0x62) with powerSelect in header byte 7 and bytes 8 and 9 zero; any reply
        // data is copied to resp.
        cmdData[0] = powerSelect;
        // The payload is null with length 0, so the copy loop does not run and only the header is
        // sent.
        return exchangeChained(hif, (byte) 98, channel, cmdData, null, 0, resp, respLen);
    }

    public final int transferBlock(HardwareInterface hif, byte channel, byte bwi, byte[] levelParams,
            byte[] cmdData, int cmdLen, byte[] resp, int[] respLen) {
        // Message 111 (0x6F) with header bytes 7 to 9 set to bwi, levelParams[0] and
        // levelParams[1] and cmdLen bytes of cmdData as payload; levelParams needs two bytes.
        return exchangeChained(hif, (byte) 111, channel, new byte[]{bwi, levelParams[0],
                levelParams[1]}, cmdData, cmdLen, resp, respLen);
    }

    /**
     * Bytes 1 and 2 carry payloadLen little-endian, for example 300 gives 0x2C, 0x01.
     */
    private int exchangeChained(HardwareInterface hif, byte cmd, byte channel, byte[] cmdData,
            byte[] payload, int payloadLen, byte[] resp, int[] respLen) throws NullPointerException {
        // Stays 1 for a failed Tx or an exception; otherwise the code comes from
        // receiveWithTimeExtension or from the status byte.
        int errCode = 1;
        // A negative payloadLen makes this allocation throw before the lock is taken, and the
        // exception reaches the caller.
        byte[] request = new byte[payloadLen + 10];
        // 271 is both the receive buffer size and the largest reply length
        // receiveWithTimeExtension accepts: a ten-byte header plus up to 261 data bytes.
        byte[] rxData = new byte[271];
        int[] rxLen = new int[1];
        if (lock.tryLock()) {
            this.lastError = 0;
            try {
                request[0] = cmd;
                request[1] = (byte) (payloadLen % 256);
                request[2] = (byte) (payloadLen / 256);
                request[3] = (byte) 0;
                request[4] = (byte) 0;
                request[5] = channel;
                request[6] = sharedSequence++;
                request[7] = cmdData[0];
                request[8] = cmdData[1];
                request[9] = cmdData[2];
                // payload must hold at least payloadLen bytes, or the copy throws and the result
                // is 1.
                for (int i = 0; i < payloadLen; i++) {
                    request[i + 10] = payload[i];
                }
                rxLen[0] = 271;
                // A read follows only a successful Tx; receiveWithTimeExtension also requires a
                // 0x80 reply type.
                if (hif.Tx(request, payloadLen + 10)) {
                    errCode = receiveWithTimeExtension(hif, rxData, rxLen);
                    if (errCode == 0) {
                        int statusField = rxData[7] & 255;
                        // Bits 6 and 7 decide the outcome: both clear means the command ran and
                        // the low two bits refine it, while 0x40 or 0xC0 gives 2; a plain 0x80 has
                        // already been retried in the receive loop.
                        if ((statusField & 0xc0) == 0) {
                            // Low bits 1 give 17 and 2 give 5, each with lastError set; 0 and 3
                            // count as success. For status 0x02 with error 0x00, lastError becomes
                            // 512.
                            if ((statusField & 3) == 1) {
                                errCode = 17;
                                this.lastError = (statusField << 8) + (rxData[8] & 255);
                            } else if ((statusField & 3) == 2) {
                                errCode = 5;
                                this.lastError = (statusField << 8) + (rxData[8] & 255);
                            } else {
                                // The reply length includes the 10-byte header, so the caller gets
                                // only the data length; resp must hold that many bytes.
                                respLen[0] = rxLen[0] - 10;
                                for (int i = 0; i < rxLen[0] - 10; i++) {
                                    resp[i] = rxData[i + 10];
                                }
                                // The early return releases the lock here, as the shared exit
                                // below does for the other outcomes.
                                this.lock.unlock();
                                return 0;
                            }
                        } else {
                            errCode = 2;
                            this.lastError = (statusField << 8) + (rxData[8] & 255);
                        }
                    }
                }
            } catch (Exception e) {
                errCode = 1;
            }
            this.lock.unlock();
            return errCode;
        }
        return 3;
    }

    /**
     * Message 107 (0x6B) with inputLen bytes of input as payload and reply type 131 (0x83)
     * expected; on success data gets each byte after the header and dataLen their count. Each
     * failing branch unlocks before returning, and the exception path unlocks after the catch.
     */
    public final int escape(HardwareInterface hif, byte channel, byte[] input, int inputLen,
            byte[] data, int[] dataLen) {
        int errCode;
        // The layout matches the other extended calls but with no parameter bytes.
        byte[] request = new byte[inputLen + 10];
        byte[] rxData = new byte[271];
        int[] rxLen = new int[1];
        // The lock is checked before the header is written, and a busy lock returns 3.
        if (!this.lock.tryLock()) {
            return 3;
        }
        this.lastError = 0;
        try {
            request[0] = (byte) 107;
            request[1] = (byte) (inputLen % 256);
            request[2] = (byte) (inputLen / 256);
            request[3] = (byte) 0;
            request[4] = (byte) 0;
            request[5] = channel;
            request[6] = sharedSequence++;
            request[7] = (byte) 0;
            request[8] = (byte) 0;
            request[9] = (byte) 0;
            for (int i = 0; i < inputLen; i++) {
                request[i + 10] = input[i];
            }
            rxLen[0] = 271;
            if (hif.Tx(request, inputLen + 10)) {
                if (hif.Rx(rxData, rxLen)) {
                    if ((rxData[0] & 255) == 131) {
                        int statusField = rxData[7] & 255;
                        // Only the top four status bits are tested here, so low bits 1 or 2 still
                        // count as success, unlike exchangeExtended.
                        if ((statusField & 0xf0) == 0) {
                            // data must hold rxLen[0] - 10 bytes, the reply length minus its
                            // ten-byte header.
                            for (int i = 0; i < rxLen[0] - 10; i++) {
                                data[i] = rxData[i + 10];
                            }
                            dataLen[0] = rxLen[0] - 10;
                            this.lock.unlock();
                            return 0;
                        }
                        this.lastError = (statusField << 8) + (rxData[8] & 255);
                        this.lock.unlock();
                        errCode = 2;
                    } else {
                        this.lock.unlock();
                        errCode = 1;
                    }
                } else {
                    this.lock.unlock();
                    errCode = 1;
                }
            } else {
                this.lock.unlock();
                errCode = 1;
            }
            return errCode;
        } catch (Exception e) {
            errCode = 1;
        }
        this.lock.unlock();
        return errCode;
    }

    public final int getParameters(HardwareInterface hif, byte channel, byte[] params,
            int[] paramsLen, byte[] protocol) {
        // protocol[0] goes into request byte 7, so it is cleared before the call.
        protocol[0] = (byte) 0;
        // Message 108 (0x6C) with no payload; on success params receives the reply data and
        // protocol[0] the reply's byte 9.
        return exchangeExtended(hif,
                (byte) 108, channel, null, 0, params, paramsLen, protocol);
    }

    /**
     * Works like exchangeChained but with a single Rx and no retry on status 0x80, and it needs
     * reply type 130 (0x82). Header byte 1 carries paramLen modulo 256, and byte 2 is always 0.
     */
    private int exchangeExtended(HardwareInterface hif, byte cmd, byte channel, byte[] params,
            int paramLen, byte[] resp, int[] respLen, byte[] protocol)
            throws NullPointerException {
        int errCode = 1;
        byte[] request = new byte[paramLen + 10];
        byte[] rxData = new byte[271];
        int[] rxLen = new int[1];
        if (this.lock.tryLock()) {
            this.lastError = 0;
            try {
                request[0] = cmd;
                request[1] = (byte) paramLen;
                request[2] = (byte) 0;
                request[3] = (byte) 0;
                request[4] = (byte) 0;
                request[5] = channel;
                request[6] = sharedSequence++;
                // The caller's protocol byte goes into the header; on success it is overwritten
                // with reply byte 9.
                request[7] = protocol[0];
                request[8] = (byte) 0;
                request[9] = (byte) 0;
                rxLen[0] = 271;
                for (int i = 0; i < paramLen; i++) {
                    request[i + 10] = params[i];
                }
                if (hif.Tx(request, paramLen + 10)) {
                    if (hif.Rx(rxData, rxLen)) {
                        if ((rxData[0] & 255) == 130) {
                            int statusField = rxData[7] & 255;
                            // Any of the top four status bits gives 2; otherwise the low two bits
                            // split into 17, 5 or success, as in exchangeChained.
                            if ((statusField & 0xf0) == 0) {
                                if ((statusField & 3) == 1) {
                                    errCode = 17;
                                    this.lastError = (statusField << 8) + (rxData[8] & 255);
                                } else if ((statusField & 3) == 2) {
                                    errCode = 5;
                                    this.lastError = (statusField << 8) + (rxData[8] & 255);
                                } else {
                                    // resp must hold rxLen[0] - 10 bytes; the ten-byte header is
                                    // not copied.
                                    respLen[0] = rxLen[0] - 10;
                                    protocol[0] = rxData[9];
                                    for (int i = 0; i < rxLen[0] - 10; i++) {
                                        resp[i] = rxData[i + 10];
                                    }
                                    this.lock.unlock();
                                    return 0;
                                }
                            } else {
                                errCode = 2;
                                this.lastError = (statusField << 8) + (rxData[8] & 255);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // the result stays 1, a transport failure
            }
            this.lock.unlock();
            return errCode;
        }
        return 3;
    }

    /**
     * Status 0x80 means the reader asks for more time; it waits 80 ms, resets the buffer size and
     * reads again, with no limit on the number of retries until the thread is interrupted.
     */
    private static int receiveWithTimeExtension(HardwareInterface hif, byte[] rxData, int[] rxLen)
            throws NullPointerException {
        // Each pass reads once; a thrown exception, a failed read, an oversized length or a reply
        // type other than 128 (0x80) ends with 1.
        while (true) {
            boolean received;
            try {
                received = hif.Rx(rxData, rxLen);
            } catch (Exception e) {
                return 1;
            }
            if (!received) {
                return 1;
            }
            // Rejects a reported length above the 271-byte buffer before the caller copies from
            // it.
            if (rxLen[0] > 271) {
                return 1;
            }
            if ((rxData[0] & 255) != 128) {
                return 1;
            }
            // Only a status of exactly 0x80 retries; other values, including 0xC0, return 0 and
            // leave the decoding to the caller.
            if ((rxData[7] & 255) == 128) {
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so code further up can still see it.
                    Thread.currentThread().interrupt();
                    return 1;
                }
                rxLen[0] = 271;
            } else {
                return 0;
            }
        }
    }
}
