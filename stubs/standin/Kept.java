/*
 * Where the printer and drawer stand-ins keep what they are sent: one file each under the folder
 * that -Dstandin.dir names (target/standins by default), appended to as the bytes arrive.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Kept {
    public static final String NETWORK_PRINTER = "network-printer.bin";
    public static final String USB_PRINTER = "usb-printer.bin";
    public static final String BLUETOOTH_PRINTER = "bluetooth-printer.bin";
    public static final String BUILTIN_PRINTER = "builtin-printer.bin";
    public static final String DRAWER = "drawer.log";

    private Kept() {
    }

    public static File file(String name) {
        return new File(System.getProperty("standin.dir", "target/standins"), name);
    }

    public static synchronized void append(String name, byte[] bytes, int offset, int length) {
        File file = file(name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(bytes, offset, length);
        } catch (IOException e) {
            throw new IllegalStateException("cannot keep " + file, e);
        }
    }
}
