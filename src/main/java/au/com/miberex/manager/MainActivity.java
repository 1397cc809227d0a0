/*
 * Capacitor host activity that adds a JavaScript bridge named MidasNative to its WebView, so the
 * bundled page can open a company server in CompanyActivity. When CompanyActivity finishes with
 * RESULT_OK, this activity fires a midas-show-companies event back into the page.
 */
package au.com.miberex.manager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final int COMPANY_REQUEST = 3501;

    /**
     * WebView calls openCompany on a background thread, so all work moves to the UI thread, where
     * the WebView URL can be read.
     */
    private final class CompanyLauncher {
        @JavascriptInterface
        public void openCompany(String url, String fontSize, String companyName) {
            runOnUiThread(() -> {
                // Only the bundled app page served from localhost may open a company
                String bundled = getBridge().getWebView().getUrl();
                if (bundled == null) return;
                Uri origin = Uri.parse(bundled);
                if (!"localhost".equalsIgnoreCase(origin.getHost())
                    || (!"https".equalsIgnoreCase(origin.getScheme())
                        && !"http".equalsIgnoreCase(origin.getScheme()))
                    || origin.getPort() != -1) return;
                Uri server; try { server = Uri.parse(url); } catch (Exception error) { return; }
                // Applies the same URL rule as CompanyActivity.validCompanyUrl. fontSize and
                // companyName pass through unchecked, because CompanyActivity normalizes them.
                if ("https".equalsIgnoreCase(server.getScheme()) && server.getHost() != null
                        && !server.getHost().isEmpty() && server.getUserInfo() == null) {
                    Intent intent = new Intent(MainActivity.this, CompanyActivity.class);
                    intent.putExtra(CompanyActivity.EXTRA_TARGET_URL, url);
                    intent.putExtra(CompanyActivity.EXTRA_FONT_SIZE, fontSize);
                    intent.putExtra(CompanyActivity.EXTRA_COMPANY_NAME, companyName);
                    startActivityForResult(intent, COMPANY_REQUEST);
                }
            });
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getBridge().getWebView().addJavascriptInterface(new CompanyLauncher(), "MidasNative");
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Back inside CompanyActivity never finishes it, and a rejected URL finishes it without
        // RESULT_OK, so only the Companies actions reach this point.
        if (request == COMPANY_REQUEST && result == RESULT_OK && getBridge() != null) {
            getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new Event('midas-show-companies'))", null);
        }
    }
}
