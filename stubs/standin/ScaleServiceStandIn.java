/*
 * Stand-in for the terminal's electronic-scale service: a ScaleService binder that simulates a
 * scale. The runner puts a gross weight on it (grams); net is gross less tare. tare() takes the
 * present gross as tare, digitalTare(n) sets it, zero() makes the present load read 0 (tare
 * cleared). getData reports net, tare and status (1 stable, 2 net below zero) at once and on each
 * change until cancelGetData. Seal state, acceleration and firmware version are settings.
 */
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;

import com.sunmi.electronicscaleservice.ScaleCallback;
import com.sunmi.electronicscaleservice.ScaleService;

import static org.robolectric.Shadows.shadowOf;

public class ScaleServiceStandIn extends ScaleService.Stub {
    public int sealState = 1;
    public int[] acceleration = {0, 0, 1000};
    public int firmwareVersion = 0x0105;
    public int antiJitter;
    public int restarts;

    private int load;
    private int zeroOffset;
    private int tare;
    private ScaleCallback listener;

    /** Answers ScaleManager's bind to the scale service from here on. */
    public void attach(Application application) {
        Intent bind = new Intent().setPackage("com.sunmi.electronicscaleservice").setAction("com.sunmi.scaleservice");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.sunmi.electronicscaleservice", "ScaleService"), this);
    }

    /** Puts a load on the pan, in grams. */
    public synchronized void putLoad(int grams) throws RemoteException {
        load = grams;
        report();
    }

    private void report() throws RemoteException {
        if (listener != null) {
            int net = load - zeroOffset - tare;
            listener.getData(net, tare, net < 0 ? 2 : 1);
        }
    }

    public synchronized void getData(ScaleCallback callback) throws RemoteException {
        listener = callback;
        report();
    }

    public synchronized void setAntiJitter(int mode) {
        antiJitter = mode;
    }

    public synchronized void cancelGetData() {
        listener = null;
    }

    public synchronized void tare() throws RemoteException {
        tare = load - zeroOffset;
        report();
    }

    public synchronized void digitalTare(int tare) throws RemoteException {
        this.tare = tare;
        report();
    }

    public synchronized int readSealState() {
        return sealState;
    }

    public synchronized void zero() throws RemoteException {
        zeroOffset = load;
        tare = 0;
        report();
    }

    public synchronized int[] readAcceleData() {
        return acceleration.clone();
    }

    public synchronized int getFirmwareVersion() {
        return firmwareVersion;
    }

    public synchronized void restart() throws RemoteException {
        restarts++;
        zeroOffset = 0;
        tare = 0;
        report();
    }
}
