/*
 * Hosts one WebView on the display passed to the constructor. The view and its JavaScript bridge
 * exist from construction, so setUrl and setParam work before the presentation is shown.
 */
package com.sunmi.test.sunmijspresentation.present;

import android.annotation.SuppressLint;
import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A presentation on the second display that shows one web page. The init parameter is held here
 * and read by the page as presentation.getParam().
 */
@SuppressLint({"NewApi", "SetJavaScriptEnabled", "JavascriptInterface"})
public class WebPresentation extends Presentation {
    private WebView mWebView;
    // Starts as an empty string, so the page gets null only if setParam is given null.
    private String param = "";

    public WebPresentation(Context outerContext, Display display) {
        super(outerContext, display);
        // Built with the presentation's own context, which belongs to the target display.
        mWebView = new WebView(getContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        // Only getParam carries @JavascriptInterface, so from API 17 it is the one method the page
        // can call on this object.
        mWebView.addJavascriptInterface(this, "presentation");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is attached only here, when the dialog is created, even though it was built and
        // may already have loaded a URL.
        setContentView(mWebView);
    }

    public void setUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void setParam(String json) {
        param = json;
    }

    @JavascriptInterface
    public String getParam() {
        return param;
    }

    public WebView getmWebView() {
        return mWebView;
    }
}
