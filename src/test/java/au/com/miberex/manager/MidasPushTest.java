/*
 * Runs company alerts end to end through CompanyActivity and MidasMessagingService against a
 * CompanyServer on localhost, whose registered map records, per directory, the Cookie header sent
 * with each token. Each test starts with token-1 kept, a session cookie on /a/ and notification
 * permission granted. Registration runs on MidasPush's background executor, so checks poll with
 * await instead of asserting at once. Alerts are turned on through the real Alerts button and
 * dialog.
 */
package au.com.miberex.manager;

import static au.com.miberex.manager.Screens.company;
import static au.com.miberex.manager.Screens.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import companyserver.CompanyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/** Company alerts, against the stand-in company server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class MidasPushTest {
    private CompanyServer server;
    private String base;
    private MidasMessagingService firebase;

    /**
     * The default HTTPS socket factory is set to accept the server's certificate because push.php
     * is posted over https with HttpURLConnection, and the cookie is set on base so send picks it
     * up from CookieManager.
     */
    @Before public void startServer() throws Exception {
        server = new CompanyServer();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext.getSocketFactory());
        base = "https://localhost:" + server.port() + "/a/";
        CookieManager.getInstance().setCookie(base, "session=abc");
        firebase = Robolectric.setupService(MidasMessagingService.class);
        // Keeps a token before any company is on, so the first Turn on can register token-1 at
        // once.
        firebase.onNewToken("token-1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void stopServer() { server.stop(); }

    private String cookieFor(String directory, String token) {
        return server.registered.getOrDefault(directory, Map.of()).get(token);
    }

    /**
     * Polls every 20 ms for up to 500 tries, about ten seconds, then asserts, so a request that
     * never arrives fails the test instead of hanging it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    /** Opens Alerts and answers its dialog; returns what the dialog said. */
    private static CharSequence alerts(Activity activity) {
        Screens.click(activity, "Alerts");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence said = shadowOf(dialog).getMessage();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work the dialog click posted to the main thread before the caller carries on.
        shadowOf(Looper.getMainLooper()).idle();
        return said;
    }

    /**
     * Loading index.php makes the company's base URL equal to server; the dialog must first say
     * alerts are off, and the click then turns them on, or asks for permission when it is denied.
     */
    private CompanyActivity alertsOn(String server) {
        CompanyActivity activity = company(server + "index.php", null, null);
        assertEquals("Alerts are off for this company.", alerts(activity));
        return activity;
    }

    /**
     * Clearing registered shows that the second registration comes from onPageFinished alone, not
     * from the earlier Turn on.
     */
    @Test public void turnOnAndEachFinishedPageRegisterTheToken() throws Exception {
        WebView web = web(alertsOn(base));
        await(() -> "session=abc".equals(cookieFor("/a/", "token-1")));
        server.registered.clear();
        shadowOf(web).getWebViewClient().onPageFinished(web, base + "jobs.php");
        await(() -> "session=abc".equals(cookieFor("/a/", "token-1")));
    }

    /**
     * A denial only shows the toast; a grant answered with request code 4104 then turns alerts on
     * and registers token-1.
     */
    @Test public void turnOnAsksForNotificationPermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CompanyActivity activity = alertsOn(base);
        assertEquals(4104, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(4104, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Notifications are off. You can enable them later from Alerts.", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(4104, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> "session=abc".equals(cookieFor("/a/", "token-1")));
    }

    /**
     * Starting logout.php removes the token from /a/, and it stays absent even after login.php
     * finishes, when a finished page would register it again if alerts were still on; /b/ can
     * still be turned on and registered.
     */
    @Test public void logoutUnregistersAndTurnsAlertsOff() throws Exception {
        CompanyActivity activity = alertsOn(base);
        await(() -> cookieFor("/a/", "token-1") != null);
        shadowOf(web(activity)).getWebViewClient().onPageStarted(web(activity), base + "logout.php?bye=1", null);
        await(() -> cookieFor("/a/", "token-1") == null);
        shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), base + "login.php");
        alertsOn("https://localhost:" + server.port() + "/b/");
        await(() -> cookieFor("/b/", "token-1") != null);
        assertNull(cookieFor("/a/", "token-1"));
    }

    /**
     * A new token goes to every company with alerts on, here both /a/ and /b/.
     */
    @Test public void newTokenRegistersWithEveryCompanyOn() throws Exception {
        String other = "https://localhost:" + server.port() + "/b/";
        alertsOn(base);
        alertsOn(other);
        firebase.onNewToken("token-2");
        await(() -> cookieFor("/a/", "token-2") != null && cookieFor("/b/", "token-2") != null);
    }

    /**
     * Three messages arrive: a relative action, an action on another host, and one for /b/, whose
     * alerts are off, so it posts nothing. jobs.php?id=7 resolves against base, and the foreign
     * action falls back to base itself.
     */
    @Test public void messageOpensItsActionOnlyWhileAlertsAreOn() throws Exception {
        alertsOn(base);
        firebase.onMessageReceived(new RemoteMessage.Builder("x").addData("server", base).addData("title", "Job 7")
            .addData("body", "Assigned to you").addData("url", "jobs.php?id=7").build());
        firebase.onMessageReceived(new RemoteMessage.Builder("x").addData("server", base).addData("title", "Away")
            .addData("body", "Elsewhere").addData("url", "https://other.example/jobs.php").build());
        firebase.onMessageReceived(new RemoteMessage.Builder("x").addData("server", "https://localhost:" + server.port() + "/b/")
            .addData("title", "Off").addData("body", "Not shown").build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        String[] loaded = new String[2];
        for (int i = 0; i < 2; i++) {
            Notification alert = shadowOf(manager).getAllNotifications().get(i);
            // Each notification's PendingIntent carries the CompanyActivity intent with server and
            // action extras; launching it shows which URL the activity loads.
            Intent open = shadowOf(alert.contentIntent).getSavedIntent();
            assertEquals(CompanyActivity.class.getName(), open.getComponent().getClassName());
            loaded[i] = web(Robolectric.buildActivity(CompanyActivity.class, open).setup().get()).getUrl();
        }
        assertEquals(base + "jobs.php?id=7", loaded[0]);
        assertEquals(base, loaded[1]);
    }
}
