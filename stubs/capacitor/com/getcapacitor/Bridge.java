/*
 * Stand-in for Capacitor's Bridge, which Maven Central does not serve: it only holds the WebView
 * that BridgeActivity shows, the one member MainActivity calls.
 */
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    Bridge(WebView webView) { this.webView = webView; }

    public WebView getWebView() { return webView; }
}
