/*
 * Hosts one company server in a full-screen WebView, with a native header, a progress bar and a
 * bottom tab bar; the caller passes the server URL, font size and name as Intent extras.
 * companyOrigin decides for every navigation, download, location prompt and camera request whether
 * it stays in the WebView and gets access, or goes to an external app or is denied. Web callbacks
 * that need a user decision wait in the pending fields until onActivityResult or
 * onRequestPermissionsResult answers them. onDestroy settles the open file chooser and camera
 * request. Finishing with RESULT_OK is how the caller learns to show its company list.
 */
package au.com.miberex.manager;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class CompanyActivity extends Activity {
    /**
     * The EXTRA keys form the Intent contract with the launcher. EXTRA_PUSH_URL is optional and,
     * when present, replaces the server root as the first page loaded.
     */
    public static final String EXTRA_TARGET_URL = "midas_company_url";
    public static final String EXTRA_FONT_SIZE = "midas_company_font";
    public static final String EXTRA_COMPANY_NAME = "midas_company_name";
    public static final String EXTRA_PUSH_URL = "midas_push_url";
    /**
     * The request codes must differ from each other and from the 4104 checked in
     * onRequestPermissionsResult, because all of them arrive in the same shared result callbacks.
     */
    private static final int FILE_PICKER_REQUEST = 4101;
    private static final int GEO_REQUEST = 4102;
    private static final int CAMERA_REQUEST = 4103;
    private static final int NAVY = Color.rgb(8, 19, 34);
    private static final int GOLD = Color.rgb(249, 213, 109);
    private static final int WHITE = Color.rgb(248, 250, 252);

    /**
     * Set once in onCreate and validated there. Every origin check compares against its host and
     * port.
     */
    private Uri server;
    private String fontSize;
    private WebView browser;
    /**
     * Each pending field holds at most one outstanding request of its kind until a result callback
     * or onDestroy answers and clears it.
     */
    private ValueCallback<Uri[]> pendingFileUpload;
    private PermissionRequest pendingCameraRequest;
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    private OnBackInvokedCallback systemBackCallback;

    /**
     * Accepts only https URLs with a non-empty host and no user-info part. A null Uri returns
     * false.
     */
    private static boolean validCompanyUrl(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
            && uri.getHost() != null && !uri.getHost().isEmpty() && uri.getUserInfo() == null;
    }

    private boolean companyOrigin(Uri uri) {
        return validCompanyUrl(uri) && server.getHost().equalsIgnoreCase(uri.getHost())
            && server.getPort() == uri.getPort();
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A missing extra becomes an empty string, which fails validCompanyUrl, so the activity
        // shows a toast and finishes before any UI is built.
        server = Uri.parse(getIntent().getStringExtra(EXTRA_TARGET_URL) == null ? "" : getIntent().getStringExtra(EXTRA_TARGET_URL));
        if (!validCompanyUrl(server)) {
            Toast.makeText(this, "Choose a secure HTTPS company server.", Toast.LENGTH_LONG).show();
            finish(); return;
        }
        fontSize = getIntent().getStringExtra(EXTRA_FONT_SIZE);
        // Any value other than small or large, including null, becomes medium. The tab links send
        // this value as midas_font_size.
        if (!"small".equals(fontSize) && !"large".equals(fontSize)) fontSize = "medium";
        String title = getIntent().getStringExtra(EXTRA_COMPANY_NAME);
        if (title == null || title.trim().isEmpty()) title = server.getHost();

        getWindow().setStatusBarColor(NAVY); getWindow().setNavigationBarColor(NAVY);
        // Drawing edge to edge is why the insets listener below has to pad the root itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(false);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(NAVY);
        // Adding ime insets raises the bottom padding while the keyboard is open, so the tab bar
        // and the page stay above it. Returning CONSUMED keeps children from applying the same
        // insets again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root); ViewCompat.requestApplyInsets(root);

        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(14), dp(6), dp(10), dp(6));
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(57)));
        TextView label = new TextView(this); label.setText(title); label.setTextColor(WHITE);
        label.setSingleLine(true); label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTextSize(18); label.setTypeface(null, android.graphics.Typeface.BOLD);
        // Width 0 with weight 1 gives the title the space left over by the two buttons, where it
        // ellipsizes.
        header.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button alerts = button("Alerts");
        // MidasPush.baseUrl(server) is the key passed to every MidasPush call in this class.
        alerts.setOnClickListener(v -> MidasPush.showSettings(this, MidasPush.baseUrl(server)));
        header.addView(alerts, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(46)));
        Button companies = button("⇄ Companies"); companies.setOnClickListener(v -> switchCompany());
        header.addView(companies, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(46)));

        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); progress.setProgressTintList(ColorStateList.valueOf(GOLD));
        root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));

        browser = new WebView(this); browser.setBackgroundColor(Color.rgb(245, 247, 251));
        browser.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings settings = browser.getSettings(); settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true); settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setGeolocationEnabled(true); settings.setSupportMultipleWindows(false);
        // Fixing text zoom at 100 keeps the system font scale from resizing pages. The appended
        // user-agent token lets the server tell requests from this shell apart.
        settings.setTextZoom(100); settings.setUserAgentString(settings.getUserAgentString() + " MidasFieldNativeShell/1");
        CookieManager.getInstance().setAcceptCookie(true);
        browser.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Uri attempt = Uri.parse(url);
                // Fires when any load of a path ending in /logout.php on the company origin
                // starts, so MidasPush.forget runs even if that page then redirects.
                if (companyOrigin(attempt) && attempt.getPath() != null && attempt.getPath().endsWith("/logout.php")) {
                    MidasPush.forget(CompanyActivity.this, MidasPush.baseUrl(server));
                }
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are never intercepted.
                if (!request.isForMainFrame()) return false; Uri uri = request.getUrl();
                if ("midas-print".equalsIgnoreCase(uri.getScheme())) {
                    // A midas-print link is always consumed. The dialog opens only for host run,
                    // and only while the current page is on the company origin.
                    if ("run".equalsIgnoreCase(uri.getHost()) && companyOrigin(Uri.parse(view.getUrl()))) showPrintDialog();
                    return true;
                }
                if (companyOrigin(uri)) return false;
                // Any other main-frame URL, whether another host, another port or a non-https
                // scheme, is handed to an external app.
                openExternal(uri); return true;
            }
            @Override public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                // The override is lost on every navigation, so it is injected again after each
                // finished company page. MidasPush.refresh also runs on each such load.
                if (companyOrigin(Uri.parse(url))) {
                    // Route window.print() through the native print dialog
                    view.evaluateJavascript("(function(){window.print=function(){window.location.href='midas-print://run';};})();", null);
                    MidasPush.refresh(CompanyActivity.this, MidasPush.baseUrl(server));
                }
            }
        });
        browser.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides; onPageFinished hides it as well.
                progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                progress.setProgress(newProgress);
            }
            @Override public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // An earlier chooser that is still open gets null first, so each callback is
                // answered exactly once before it is replaced.
                if (pendingFileUpload != null) pendingFileUpload.onReceiveValue(null); pendingFileUpload = cb;
                try { startActivityForResult(p.createIntent(), FILE_PICKER_REQUEST); return true; }
                catch (ActivityNotFoundException error) {
                    pendingFileUpload = null; cb.onReceiveValue(null);
                    Toast.makeText(CompanyActivity.this, "No file picker is available.", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Pages from other origins are refused without being remembered.
                if (!companyOrigin(Uri.parse(origin))) { callback.invoke(origin, false, false); return; }
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Passing retain as false means WebView asks again on the next request.
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback; pendingGeoOrigin = origin;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GEO_REQUEST);
                }
            }
            @Override public void onPermissionRequest(PermissionRequest request) {
                if (!companyOrigin(request.getOrigin())) { request.deny(); return; }
                // Only camera capture is ever granted
                boolean video = false;
                // Any resource other than video capture denies the whole request. For example,
                // [VIDEO_CAPTURE, AUDIO_CAPTURE] is denied, and an empty list is denied on the
                // next line because video stays false.
                for (String r : request.getResources()) {
                    if (!PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) { request.deny(); return; }
                    video = true;
                }
                if (!video) { request.deny(); return; }
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                } else {
                    pendingCameraRequest = request; requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
                }
            }
        });
        browser.setDownloadListener((url, agent, disposition, mime, length) -> {
            // Downloads from other origins go to an external app. Company downloads go to
            // DownloadManager with the WebView session cookies attached, so the server sees the
            // same login; a null cookie becomes an empty header.
            Uri uri = Uri.parse(url); if (!companyOrigin(uri)) { openExternal(uri); return; }
            try {
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) == null ? "" : CookieManager.getInstance().getCookie(url));
                request.setMimeType(mime); request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // guessFileName builds the name from Content-Disposition, the URL and the MIME
                // type. The file lands in the public Downloads folder.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, disposition, mime));
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                Toast.makeText(this, "Download started", Toast.LENGTH_SHORT).show();
            } catch (Exception error) { Toast.makeText(this, "Could not download that file.", Toast.LENGTH_LONG).show(); }
        });
        // Height 0 with weight 1 makes the WebView fill the space between the progress bar and the
        // tab bar.
        root.addView(browser, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout nav = new LinearLayout(this); nav.setBackgroundColor(NAVY); nav.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(nav, new LinearLayout.LayoutParams(MATCH_PARENT, dp(66)));
        // Tabs take a page name relative to the server directory. A null page marks the Companies
        // tab.
        addTab(nav, "⌂\nHome", "dashboard.php"); addTab(nav, "▤\nJobs", "jobs.php");
        addTab(nav, "▦\nCalendar", "calendar.php"); addTab(nav, "⇄\nCompanies", null);
        String pushAction = getIntent().getStringExtra(EXTRA_PUSH_URL);
        // A push action URL is built on the base URL by MidasPush.actionUrl. Without one, the
        // server URL loads exactly as given.
        browser.loadUrl(pushAction == null ? server.toString()
            : MidasPush.actionUrl(MidasPush.baseUrl(server), pushAction).toString());

        // On API 33 and above, back gestures go through the dispatcher; older versions use
        // onBackPressed. Both paths end in navigateBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            systemBackCallback = this::navigateBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, systemBackCallback);
        }
    }

    /**
     * Rounds to the nearest pixel. Example: at density 2.75, 57 dp gives 156.75 + 0.5 = 157.25,
     * which becomes 157 px.
     */
    private int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density + .5f); }
    private Button button(String text) { Button b = new Button(this); b.setText(text); b.setAllCaps(false);
        b.setTextColor(GOLD); b.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(23,36,58)));
        b.setTextSize(13); return b; }
    private void addTab(LinearLayout nav, String text, String page) {
        Button b = button(text); b.setPadding(0,0,0,0); b.setOnClickListener(v -> {
            if (page == null) { switchCompany(); return; }
            // Resolve the page against the directory of the company server URL
            String path = server.getPath(); if (path == null) path = "/"; int slash = path.lastIndexOf('/');
            String dir = slash >= 0 ? path.substring(0, slash + 1) : "/";
            // buildUpon keeps the scheme, host and port, so the result still passes companyOrigin.
            // Only the path, query and fragment are replaced.
            Uri target = server.buildUpon().path(dir).clearQuery().fragment(null).build().buildUpon()
                .appendEncodedPath(page).appendQueryParameter("midas_app", "android")
                .appendQueryParameter("midas_font_size", fontSize).build();
            browser.loadUrl(target.toString());
        });
        nav.addView(b, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
    }
    /**
     * This is the only place that finishes with RESULT_OK; back never finishes the activity.
     */
    private void switchCompany() { setResult(RESULT_OK); finish(); }
    private void showPrintDialog() {
        // browser is null after onDestroy.
        if (browser == null) return;
        try {
            PrintManager printing = (PrintManager) getSystemService(PRINT_SERVICE);
            if (printing == null) throw new IllegalStateException("Print service unavailable");
            String title = browser.getTitle();
            if (title == null || title.trim().isEmpty()) title = "Midas Field Document";
            else title = title.trim();
            // Uses default print attributes. Any failure, including a missing print service, ends
            // in the toast below.
            printing.print(title, browser.createPrintDocumentAdapter(title), new PrintAttributes.Builder().build());
        } catch (Exception error) {
            Toast.makeText(this, "Unable to open printing. Try again or use a browser.",
                Toast.LENGTH_LONG).show();
        }
    }

    private void openExternal(Uri uri) {
        // When no app can handle the URI, startActivity throws, and that becomes a toast.
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (Exception error) { Toast.makeText(this, "No app is available to open that link.", Toast.LENGTH_SHORT).show(); }
    }

    private void navigateBack() {
        // Back never leaves the activity. At the start of the history it only shows a toast that
        // points to Companies.
        if (browser != null && browser.canGoBack()) browser.goBack();
        else if (browser != null) Toast.makeText(this, "No previous page. Use Companies to switch servers.", Toast.LENGTH_SHORT).show();
    }

    @Override @Deprecated public void onBackPressed() { navigateBack(); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Results for other request codes, or with no pending chooser, are ignored.
        super.onActivityResult(request, result, data); if (request != FILE_PICKER_REQUEST || pendingFileUpload == null) return;
        // parseResult turns the result code and data into the URI array. Clearing the field keeps
        // onDestroy from answering the same callback twice.
        pendingFileUpload.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data)); pendingFileUpload = null;
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Only the first result is read. An empty array, as from a cancelled dialog, counts as
        // denied.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        // 4104: notification permission request
        if (request == 4104) {
            if (granted) MidasPush.enable(this, MidasPush.baseUrl(server));
            else Toast.makeText(this, "Notifications are off. You can enable them later from Alerts.", Toast.LENGTH_LONG).show();
        }
        // Location is granted or denied for the saved origin with retain false, and then both
        // saved fields are cleared.
        if (request == GEO_REQUEST && pendingGeoCallback != null) {
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false); pendingGeoCallback = null; pendingGeoOrigin = null;
        }
        if (request == CAMERA_REQUEST && pendingCameraRequest != null) {
            // The camera request was already checked to contain only video capture, so granting
            // just that resource covers it.
            if (granted) pendingCameraRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            else pendingCameraRequest.deny();
            pendingCameraRequest = null;
        }
    }

    @Override protected void onDestroy() {
        // Unregisters the back callback. It then answers the open chooser with null and denies a
        // waiting camera request, so the page is not left waiting, before the WebView is
        // destroyed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && systemBackCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(systemBackCallback);
            systemBackCallback = null;
        }
        if (pendingFileUpload != null) pendingFileUpload.onReceiveValue(null);
        if (pendingCameraRequest != null) pendingCameraRequest.deny();
        if (browser != null) { browser.stopLoading(); browser.destroy(); browser = null; }
        super.onDestroy();
    }
}
