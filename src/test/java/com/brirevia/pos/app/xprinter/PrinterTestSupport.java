package com.brirevia.pos.app.xprinter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import standin.Kept;

/** Keeps each test's printer output in a folder of its own, and reads it back. */
public class PrinterTestSupport extends ExternalResource {
    static final Charset GBK = Charset.forName("GBK");
    private final TemporaryFolder folder = new TemporaryFolder();

    @Override
    protected void before() throws Throwable {
        folder.create();
        // This is set only after create(), because getRoot needs the folder to exist.
        System.setProperty("standin.dir", folder.getRoot().getPath());
    }

    @Override
    protected void after() {
        System.clearProperty("standin.dir");
        // A test may set this switch to take the built-in printer away; clearing it here keeps
        // that from reaching later tests.
        System.clearProperty("standin.builtin.absent");
        folder.delete();
    }

    static byte[] kept(String name) throws Exception {
        File file = Kept.file(name);
        // A device that was sent nothing has no file, so this answers an empty array and any count
        // on it comes out 0.
        return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
    }

    static int count(byte[] bytes, byte[] part) {
        int found = 0;
        // Matches may overlap: in the bytes {1,1,1}, the part {1,1} counts 2.
        for (int i = 0; i + part.length <= bytes.length; i++) {
            int j = 0;
            while (j < part.length && bytes[i + j] == part[j]) {
                j++;
            }
            found += j == part.length ? 1 : 0;
        }
        return found;
    }

    static int count(byte[] bytes, String gbkText) {
        return count(bytes, gbkText.getBytes(GBK));
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only the low 8 bits are kept, so 0xFF and -1 give the same byte.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** Runs the call, waits for the print threads it started, and answers what it printed. */
    static String output(Runnable call) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            call.run();
        } finally {
            System.setOut(original);
        }
        // Only threads whose class lies in the xprinter package are joined, such as Thread
        // subclasses declared there; a plain Thread running a Runnable is not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("com.brirevia.pos.app.xprinter.")) {
                thread.join();
            }
        }
        return captured.toString("UTF-8");
    }
}
