/*
 * Walks PresentationManager through a customer-display session on a second display added through
 * Robolectric, and after each step prints what the shadowed WebView last loaded or evaluated. show
 * runs before setUrl and the later calls. The WebPresentation is fetched through the JavaScript
 * bridge it registers under "presentation".
 */
package example;

import android.app.Activity;
import android.webkit.WebView;

import com.sunmi.test.sunmijspresentation.present.PresentationManager;
import com.sunmi.test.sunmijspresentation.present.WebPresentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the app's part for the customer display: with a second display attached, shows -Durl
 * through PresentationManager, hands it -Dparam, loads -Durl2, runs -Djs, closes.
 */
@RunWith(RobolectricTestRunner.class)
public class PresentationExample {

    @Test
    public void run() {
        ShadowDisplayManager.addDisplay("w480dp-h320dp");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PresentationManager manager = new PresentationManager(activity);
        System.out.println("second display: " + manager.isHavePresentation());
        manager.show();
        manager.setUrl(System.getProperty("url", "file:///android_asset/customer.html"));
        manager.setInitParam(System.getProperty("param", "{\"total\":\"62.00\"}"));
        WebView webView = manager.getWebview();
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        // The bridge object is the WebPresentation itself, because its constructor registers this
        // under that name.
        WebPresentation page = (WebPresentation) shadowOf(webView).getJavascriptInterface("presentation");
        // getParam returns whatever setParam last stored, or an empty string if it was never
        // called.
        System.out.println("the page reads presentation.getParam(): " + page.getParam());
        manager.loadUrl(System.getProperty("url2", "file:///android_asset/thanks.html"));
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        manager.evaluateJavascript(System.getProperty("js", "document.title"));
        System.out.println("ran: " + shadowOf(webView).getLastEvaluatedJavascript());
        manager.close();
        // Read on the same object after close, which shows whether close dismissed the
        // presentation.
        System.out.println("closed, showing: " + page.isShowing());
    }
}
