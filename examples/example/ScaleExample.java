/*
 * Drives ScalePresentation and ScaleManager against a ScaleServiceStandIn bound in the Robolectric
 * application, and prints each reading and reply. Readings arrive through the ScaleCallback
 * registered by getData, so loads are put only after that call. cancel comes before the final 0 g
 * load, and that load's reading should not appear. The second half reads back the antiJitter and
 * restarts fields that the service object recorded, showing that ScaleManager's calls reached it.
 */
package example;

import android.app.Application;
import android.os.Looper;

import com.sunmi.scalelibrary.ScaleManager;
import com.sunmi.test.sunmijspresentation.present.ScaleCallback;
import com.sunmi.test.sunmijspresentation.present.ScalePresentation;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ScaleServiceStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the app's part for the scale: with the scale service stand-in answering the bind, as the
 * terminal would, it reads the loads given in -Dweights (grams, comma separated) through
 * ScalePresentation, tares, zeroes and cancels, then makes ScaleManager's other calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleExample {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ScaleServiceStandIn scale = new ScaleServiceStandIn();
        scale.attach(application);

        ScalePresentation presentation = new ScalePresentation(application);
        // Lets queued main-looper work from the bind, such as the service-connection callback, run
        // before the first call.
        shadowOf(Looper.getMainLooper()).idle();
        presentation.getData(new ScaleCallback() {
            public void getData(int net, int tare, int status) {
                System.out.println("net " + net + " g, tare " + tare + " g, status " + status);
            }
        });
        String[] weights = System.getProperty("weights", "500,1250").split(",");
        for (String weight : weights) {
            System.out.println("load " + weight.trim() + " g");
            // Each load is pushed to the service, which reports it through the callback registered
            // above.
            scale.putLoad(Integer.parseInt(weight.trim()));
        }
        System.out.println("tare");
        presentation.tare();
        System.out.println("zero");
        presentation.zero();
        presentation.cancel();
        scale.putLoad(0);
        System.out.println("cancelled: no reading for a load of 0 g");

        ScaleManager manager = ScaleManager.getInstance(application);
        // Read back from the service object right after, to show that mode 2 crossed the binder.
        manager.setAntiJitter(2);
        System.out.println("anti-jitter mode " + scale.antiJitter);
        manager.digitalTare(100);
        System.out.println("seal state " + manager.readSealState());
        System.out.println("acceleration " + Arrays.toString(manager.readAcceleData()));
        System.out.println("firmware version " + Integer.toHexString(manager.getFirmwareVersion()));
        manager.restart();
        System.out.println("restarts " + scale.restarts);
        manager.onDestroy();
    }
}
