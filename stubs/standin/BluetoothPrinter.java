/*
 * Stand-in for a paired Bluetooth receipt printer under Robolectric: the adapter's one bonded
 * device, whose RFCOMM socket output is drained, as it arrives, into Kept's
 * bluetooth-printer.bin.
 */
package standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

public class BluetoothPrinter {
    private final Thread drainer;

    private BluetoothPrinter(final InputStream sink) {
        drainer = new Thread("bluetooth-printer") {
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    for (int n; (n = sink.read(buffer)) >= 0; ) {
                        Kept.append(Kept.BLUETOOTH_PRINTER, buffer, 0, n);
                    }
                } catch (IOException e) {
                    // the writer is gone: all it wrote has been kept
                }
            }
        };
        drainer.setDaemon(true);
        drainer.start();
    }

    /** Pairs the printer with the device's adapter and starts keeping what it receives. */
    public static BluetoothPrinter attach(Application application) throws IOException {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING | 0x80))); // a printer
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        return new BluetoothPrinter(shadowOf(socket).getOutputStreamSink());
    }

    /** Waits until the writer is gone and everything it wrote is kept (at most 5 s once nothing comes). */
    public void awaitDrained() throws InterruptedException {
        drainer.join(5000);
    }
}
