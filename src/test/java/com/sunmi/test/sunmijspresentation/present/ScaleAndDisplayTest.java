package com.sunmi.test.sunmijspresentation.present;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.Display;

import com.sunmi.scalelibrary.ScaleManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import standin.ScaleServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScaleAndDisplayTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final ScaleServiceStandIn scale = new ScaleServiceStandIn();
    /**
     * JUnit makes a new test instance for each test method, so this list starts empty every time.
     */
    private final List<String> readings = new ArrayList<String>();

    @After
    public void release() {
        // Destroys the manager that getInstance answers for this application, including in the
        // test that never bound a service.
        ScaleManager.getInstance(application).onDestroy();
    }

    private ScalePresentation connected() {
        scale.attach(application);
        ScalePresentation presentation = new ScalePresentation(application);
        shadowOf(Looper.getMainLooper()).idle();
        presentation.getData(new ScaleCallback() {
            public void getData(int net, int tare, int status) {
                readings.add(net + "/" + tare + "/" + status);
            }
        });
        return presentation;
    }

    @Test
    public void weighsTaresZeroesAndCancels() throws Exception {
        ScalePresentation presentation = connected();
        scale.putLoad(800);
        presentation.tare();
        scale.putLoad(1300);
        presentation.zero();
        presentation.cancel();
        scale.putLoad(200);
        // After the tare, the 800 load reads as net 0 with tare 800; raising it to 1300 gives net
        // 1300 - 800 = 500. Only five readings are expected, so the 200 put on after cancel must
        // not reach the callback.
        assertEquals(List.of("0/0/1", "800/0/1", "0/800/1", "500/800/1", "0/0/1"), readings);
    }

    @Test
    public void digitalTareAndTheOtherScaleCalls() throws Exception {
        connected();
        ScaleManager manager = ScaleManager.getInstance(application);
        scale.putLoad(300);
        manager.digitalTare(450);
        // A digital tare of 450 with 300 on the scale gives net 300 - 450 = -150 and tare 450, and
        // status 2 rather than the 1 seen elsewhere.
        assertEquals("-150/450/2", readings.get(readings.size() - 1));
        manager.setAntiJitter(3);
        assertEquals(3, scale.antiJitter);
        assertEquals(1, manager.readSealState());
        assertArrayEquals(new int[]{0, 0, 1000}, manager.readAcceleData());
        assertEquals(0x0105, manager.getFirmwareVersion());
        manager.restart();
        assertEquals(1, scale.restarts);
        // After restart the last reading is net 300 with tare 0: the digital tare is gone but the
        // load is still read.
        assertEquals("300/0/1", readings.get(readings.size() - 1));
    }

    @Test
    public void cancelTareZeroAndDestroyWithNoServiceConnected() {
        ScalePresentation presentation = new ScalePresentation(application);
        presentation.cancel();
        presentation.tare();
        presentation.zero();
        // None of these calls may throw when no service is bound, including a null callback and
        // two onDestroy calls in a row; no reading arrives.
        presentation.getData(null);
        ScaleManager.getInstance(application).onDestroy();
        ScaleManager.getInstance(application).onDestroy();
        assertTrue(readings.isEmpty());
    }

    @Test
    public void showsThePageOnTheSecondDisplay() {
        // Adds a display with these qualifiers beside the default one; without it,
        // PresentationManager reports no presentation, as the last test shows.
        ShadowDisplayManager.addDisplay("w480dp-h320dp");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PresentationManager manager = new PresentationManager(activity);
        assertTrue(manager.isHavePresentation());
        manager.show();
        manager.setUrl("https://shop.example/customer");
        manager.setInitParam("{\"total\":\"62.00\"}");
        assertEquals("https://shop.example/customer", shadowOf(manager.getWebview()).getLastLoadedUrl());
        // The WebPresentation is reached as the WebView's JavaScript interface named presentation.
        WebPresentation page = (WebPresentation) shadowOf(manager.getWebview()).getJavascriptInterface("presentation");
        assertTrue(page.isShowing());
        // The page must be shown on the added display, not on the default one.
        assertNotEquals(Display.DEFAULT_DISPLAY, page.getDisplay().getDisplayId());
        // The text given to setInitParam comes back unchanged through getParam.
        assertEquals("{\"total\":\"62.00\"}", page.getParam());
        manager.loadUrl("https://shop.example/thanks");
        manager.evaluateJavascript("showTotal()");
        assertEquals("https://shop.example/thanks", shadowOf(manager.getWebview()).getLastLoadedUrl());
        assertEquals("showTotal()", shadowOf(manager.getWebview()).getLastEvaluatedJavascript());
        manager.close();
        assertFalse(page.isShowing());
    }

    @Test
    public void oneDisplayHasNoPresentation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With only the default display there is nowhere to present.
        assertFalse(new PresentationManager(activity).isHavePresentation());
    }
}
