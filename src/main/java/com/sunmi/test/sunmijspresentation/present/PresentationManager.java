/*
 * Shows web content on a secondary display when the device has one, wrapping a WebPresentation and
 * its WebView. The constructor decides availability once. Every other method except
 * isHavePresentation uses presentation directly and so needs isHava to be true.
 */
package com.sunmi.test.sunmijspresentation.present;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;
import android.webkit.ValueCallback;
import android.webkit.WebView;

@SuppressLint("NewApi")
public class PresentationManager {
    Context context;
    public boolean isHava = false;

    WebPresentation presentation;

    public PresentationManager(Context con) {

        context = con;
        DisplayManager mDisplayManager = (DisplayManager) context
                .getSystemService(Context.DISPLAY_SERVICE);

        Display[] displays = mDisplayManager.getDisplays();

        // With two or more displays, the second in the list is used; with one, presentation stays
        // null and isHava stays false.
        if (displays.length > 1) {
            presentation = new WebPresentation(con, displays[1]);
            isHava = true;
        }



    }

    public void show() {
        presentation.show();
    }

    public void setUrl(String url) {
        presentation.setUrl(url);
    }

    public void setInitParam(String json) {
        presentation.setParam(json);
    }

    public boolean isHavePresentation() {
        return isHava;
    }

    public WebView getWebview() {
        return presentation.getmWebView();
    }

    public void loadUrl(String url) {
        presentation.getmWebView().loadUrl(url);
    }

    public void evaluateJavascript(String javascript) {

        // The script's result arrives asynchronously and is only logged.
        presentation.getmWebView().evaluateJavascript(javascript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d("WebPresent", "--s--=" + s);
            }
        });
    }

    public void close() {
        presentation.getmWebView().stopLoading();
        presentation.dismiss();
    }



}
