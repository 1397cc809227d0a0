/*
 * Stand-in for Capacitor's BridgeActivity, which Maven Central does not serve. Like Capacitor, it
 * shows a WebView with JavaScript on and loads the bundled page from assets/public at
 * https://localhost/, serving those assets for requests to localhost.
 */
package com.getcapacitor;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

public class BridgeActivity extends Activity {
    private Bridge bridge;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (!"localhost".equalsIgnoreCase(uri.getHost())) return null;
                String path = uri.getPath() == null || uri.getPath().length() < 2 ? "/index.html" : uri.getPath();
                try { return new WebResourceResponse(path.endsWith(".html") ? "text/html" : null, "utf-8", getAssets().open("public" + path)); }
                catch (IOException missing) { return null; }
            }
        });
        setContentView(webView);
        bridge = new Bridge(webView);
        webView.loadUrl("https://localhost/");
    }

    public Bridge getBridge() { return bridge; }
}
