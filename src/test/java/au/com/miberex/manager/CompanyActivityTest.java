/*
 * Drives CompanyActivity under Robolectric through the Screens helpers and checks several
 * behaviours: what it shows and loads from its launch extras, how its WebViewClient sorts links,
 * print requests and downloads between the company's origin and the outside, and how its
 * WebChromeClient answers file choosers, location prompts and camera requests. Each test builds a
 * fresh activity from SERVER, and every answer the activity gives is read back through shadows,
 * toasts or the recording callbacks. The nested Chooser and Camera classes supply the file input
 * and permission objects a page would normally hand over, and a reflection proxy provides
 * WebView's result parsing for the upload test.
 */
package au.com.miberex.manager;

import static au.com.miberex.manager.Screens.company;
import static au.com.miberex.manager.Screens.find;
import static au.com.miberex.manager.Screens.request;
import static au.com.miberex.manager.Screens.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompanyActivityTest {
    private static final String SERVER = "https://acme.example/midas/index.php?a=1";

    /**
     * A title of a single space counts as no name, so the host acme.example is shown instead; the
     * WebView starts on the full URL given, query included.
     */
    @Test public void showsCompanyAndLoadsServer() {
        CompanyActivity named = company(SERVER, null, "Acme");
        assertNotNull(find(named.getWindow().getDecorView(), TextView.class, "Acme"));
        assertEquals(SERVER, web(named).getUrl());
        assertNotNull(find(company(SERVER, null, " ").getWindow().getDecorView(), TextView.class, "acme.example"));
    }

    /**
     * A null URL and a plain-http one both leave the activity finishing with the same toast,
     * checked once per case.
     */
    @Test public void refusesMissingOrInsecureServer() {
        for (String url : new String[]{null, "http://acme.example/midas/"}) {
            assertTrue(company(url, null, "Acme").isFinishing());
            assertEquals("Choose a secure HTTPS company server.", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Each tab URL is the server directory plus the page name, with midas_app=android and the font
     * size appended; large passes through unchanged, while huge, a size the activity does not
     * take, is sent as medium.
     */
    @Test public void tabsLoadPagesInServerDirectory() {
        CompanyActivity large = company(SERVER, "large", null);
        Screens.click(large, "⌂\nHome");
        assertEquals("https://acme.example/midas/dashboard.php?midas_app=android&midas_font_size=large", web(large).getUrl());
        CompanyActivity other = company(SERVER, "huge", null);
        Screens.click(other, "▤\nJobs");
        assertEquals("https://acme.example/midas/jobs.php?midas_app=android&midas_font_size=medium", web(other).getUrl());
        Screens.click(other, "▦\nCalendar");
        assertEquals("https://acme.example/midas/calendar.php?midas_app=android&midas_font_size=medium", web(other).getUrl());
    }

    /**
     * Host case is ignored, so ACME.example stays in the WebView, and a sub-frame load from
     * another host is left alone; a main-frame load on another host, another port (8443) or plain
     * http returns true and is handed out as an ACTION_VIEW intent for exactly that URL.
     */
    @Test public void linksStayOnCompanyOriginAndOthersGoOut() {
        CompanyActivity activity = company(SERVER, null, null);
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://ACME.example/midas/jobs.php", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://other.example/frame", false)));
        for (String out : new String[]{"https://other.example/", "https://acme.example:8443/midas/", "http://acme.example/midas/"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(out, true)));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(out, view.getDataString());
        }
        // With checkActivities on, Robolectric finds no activity to take the VIEW intent, so the
        // link is still overridden but only a toast is shown.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/", true)));
        assertEquals("No app is available to open that link.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void printRunsFromCompanyPagesOnly() {
        WebView web = web(company(SERVER, null, null));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, SERVER);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.print=function(){window.location.href='midas-print://run';}"));
        assertTrue(client.shouldOverrideUrlLoading(web, request("midas-print://run", true)));
        // A started print shows here only as log entries under the PrintManager tag, so the log is
        // checked and then cleared before the second attempt.
        assertFalse(ShadowLog.getLogsForTag("PrintManager").isEmpty());
        ShadowLog.clear();
        // Moves the WebView's current URL off the company; the same print request is still
        // swallowed but no print job appears.
        web.loadUrl("https://other.example/");
        assertTrue(client.shouldOverrideUrlLoading(web, request("midas-print://run", true)));
        assertTrue(ShadowLog.getLogsForTag("PrintManager").isEmpty());
    }

    /**
     * A company download is queued with DownloadManager for the same URL, carries the session
     * cookie set on the host root, and is saved under the file name from Content-Disposition, here
     * report.pdf, with a toast to confirm it.
     */
    @Test public void companyDownloadsKeepTheSession() {
        CompanyActivity activity = company(SERVER, null, null);
        CookieManager.getInstance().setCookie("https://acme.example/", "session=abc");
        shadowOf(web(activity)).getDownloadListener().onDownloadStart("https://acme.example/midas/report.php?id=3",
            "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager.Request request = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals("https://acme.example/midas/report.php?id=3", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/report.pdf"));
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());

        // A download from another host is not queued; it is opened outside the app as an activity
        // for that URL instead.
        shadowOf(web(activity)).getDownloadListener().onDownloadStart("https://other.example/a.pdf", "agent", null, "application/pdf", 10);
        assertEquals("https://other.example/a.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Only one chooser waits at a time: asking again while one is open yields a single null answer
     * at once, the picker's result goes to the one still waiting, and a chooser left open when the
     * activity is destroyed is answered null, so each request is answered exactly once.
     */
    @Test public void uploadsAnswerEachChooserOnce() {
        CompanyActivity activity = company(SERVER, null, null);
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        assertTrue(chrome.onShowFileChooser(web(activity), page, new Chooser()));
        assertTrue(chrome.onShowFileChooser(web(activity), page, new Chooser()));
        assertEquals(Collections.singletonList(null), answers);
        Uri photo = Uri.parse("content://media/photo/1");
        // No WebView engine runs here: stand in for its parsing of the picker's result.
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
            (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[]{((Intent) args[1]).getData()} : null);
        // Installing this provider in WebViewFactory's static field routes the activity's parsing
        // of the picker result to the Statics proxy above, which returns the intent's data as a
        // one-element array for RESULT_OK and null otherwise; the field is reset to null once the
        // result is delivered.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
        // The next started activity is the picker built from Chooser.createIntent; returning
        // RESULT_OK with one content URI delivers that single URI as the second answer.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, answers.get(1));
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);

        // A third chooser is still waiting when onDestroy runs, so it gets null and the list
        // reaches three answers.
        chrome.onShowFileChooser(web(activity), page, new Chooser());
        activity.onDestroy();
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    /**
     * Location uses request code 4102. A denial answers the origin with allow false and a grant
     * with allow true, retain false both times; once the app already holds fine location, the
     * company origin is allowed without asking and any other origin is refused.
     */
    @Test public void locationFollowsOriginAndPermission() {
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            CompanyActivity activity = company(SERVER, null, null);
            shadowOf(web(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://acme.example", page);
            assertEquals(4102, shadowOf(activity).getLastRequestedPermission().requestCode);
            activity.onRequestPermissionsResult(4102, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{answer});
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WebChromeClient chrome = shadowOf(web(company(SERVER, null, null))).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("https://acme.example", page);
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", page);
        assertEquals(Arrays.asList("https://acme.example false false", "https://acme.example true false",
            "https://acme.example true false", "https://other.example false false"), answers);
    }

    /**
     * Camera uses request code 4103, and after a grant exactly the video resource is granted; even
     * with the permission held, a request that also wants audio, or one from another origin, is
     * denied.
     */
    @Test public void cameraGrantsVideoCaptureAlone() {
        String video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            CompanyActivity activity = company(SERVER, null, null);
            Camera asked = new Camera("https://acme.example", video);
            shadowOf(web(activity)).getWebChromeClient().onPermissionRequest(asked);
            assertEquals(4103, shadowOf(activity).getLastRequestedPermission().requestCode);
            activity.onRequestPermissionsResult(4103, new String[]{Manifest.permission.CAMERA}, new int[]{answer});
            assertEquals(answer == PackageManager.PERMISSION_GRANTED ? "grant [" + video + "]" : "deny", asked.answer);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WebChromeClient chrome = shadowOf(web(company(SERVER, null, null))).getWebChromeClient();
        Camera allowed = new Camera("https://acme.example", video);
        Camera both = new Camera("https://acme.example", video, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Camera stranger = new Camera("https://other.example", video);
        chrome.onPermissionRequest(allowed);
        chrome.onPermissionRequest(both);
        chrome.onPermissionRequest(stranger);
        assertEquals("grant [" + video + "]", allowed.answer);
        assertEquals("deny", both.answer);
        assertEquals("deny", stranger.answer);
    }

    /**
     * Back steps through WebView history when it can; otherwise it only shows a toast and keeps
     * the activity open, so the go-back count stays at one.
     */
    @Test public void backGoesBackOrStays() {
        CompanyActivity activity = company(SERVER, null, null);
        shadowOf(web(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        shadowOf(web(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        assertEquals("No previous page. Use Companies to switch servers.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /** The page's file input, as WebView hands it over. */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        /**
         * A single-file image input whose createIntent is what the activity launches as the
         * picker, so the upload test can answer that exact intent.
         */
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    /** A page's getUserMedia request, recording how it was answered. */
    private static final class Camera extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        /**
         * Null until the activity answers, then "deny" or "grant" followed by the granted array,
         * e.g. "grant [" + video + "]", which the camera test compares.
         */
        String answer;

        Camera(String origin, String... resources) { this.origin = Uri.parse(origin); this.resources = resources; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answer = "grant " + Arrays.toString(granted); }
        @Override public void deny() { answer = "deny"; }
    }
}
