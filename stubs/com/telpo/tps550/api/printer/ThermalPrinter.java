/*
 * Stand-in for the terminal's built-in thermal printer. It keeps what it is sent, as ESC/POS
 * bytes, in standin.Kept's builtin-printer.bin: sendCommand as given, reset as ESC @, the left
 * indent as GS L, a paper walk as ESC J n and a cut as GS V 1. The gray level prints nothing.
 * With -Dstandin.builtin.absent=true there is no printer and start() throws, as on a terminal
 * without one.
 */
package com.telpo.tps550.api.printer;

import standin.Kept;

public class ThermalPrinter {
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (Boolean.getBoolean("standin.builtin.absent")) {
            throw new Exception("no built-in printer");
        }
        started = true;
    }

    public static synchronized void reset() throws Exception {
        keep(0x1B, '@');
    }

    public static synchronized void stop() {
        started = false;
    }

    public static synchronized void setLeftIndent(int dots) throws Exception {
        keep(0x1D, 'L', dots % 256, dots / 256);
    }

    public static synchronized void setGray(int level) throws Exception {
        ensureStarted();
    }

    public static synchronized void walkPaper(int dots) throws Exception {
        keep(0x1B, 'J', dots);
    }

    public static synchronized void paperCut() throws Exception {
        keep(0x1D, 'V', 1);
    }

    public static synchronized void sendCommand(byte[] command, int length) throws Exception {
        ensureStarted();
        Kept.append(Kept.BUILTIN_PRINTER, command, 0, length);
    }

    private static void keep(int... command) throws Exception {
        byte[] bytes = new byte[command.length];
        for (int i = 0; i < command.length; i++) {
            bytes[i] = (byte) command[i];
        }
        sendCommand(bytes, bytes.length);
    }

    private static void ensureStarted() throws Exception {
        if (!started) {
            throw new Exception("printer not started");
        }
    }
}
