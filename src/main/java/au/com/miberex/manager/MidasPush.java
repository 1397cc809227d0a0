/*
 * Company alerts through Firebase push. Each company is keyed by its base URL (see baseUrl). The
 * latest Firebase token and the set of companies whose alerts are on are kept in
 * SharedPreferences; the token is registered with a company by a POST to its push.php, sent with
 * the WebView's cookies for that company so the server ties it to the current login. Requests run
 * off the main thread, and a failed one is dropped: the next finished page registers again.
 */
package au.com.miberex.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MidasPush {
    private static final String PREFS = "midas_push";
    private static final String TOKEN = "token";
    private static final String ENABLED = "enabled";
    private static final String NEXT_ID = "next_notification";
    private static final String CHANNEL = "alerts";
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    private MidasPush() {}

    /** Scheme, host, port and the directory of the server URL's path, as the tabs resolve it. */
    public static String baseUrl(Uri server) {
        String path = server.getPath(); if (path == null) path = "/"; int slash = path.lastIndexOf('/');
        String dir = slash >= 0 ? path.substring(0, slash + 1) : "/";
        return server.buildUpon().path(dir).clearQuery().fragment(null).build().toString();
    }

    /**
     * Resolves a push action against base. Anything that is not https on base's host and port,
     * or does not parse, gives base itself.
     */
    public static Uri actionUrl(String base, String action) {
        Uri home = Uri.parse(base);
        try {
            Uri target = Uri.parse(URI.create(base).resolve(action).toString());
            if ("https".equalsIgnoreCase(target.getScheme()) && home.getHost().equalsIgnoreCase(target.getHost())
                && home.getPort() == target.getPort()) return target;
        } catch (IllegalArgumentException error) { /* not a URL: fall back to base */ }
        return home;
    }

    /** The Alerts button: says whether alerts are on for this company and turns them on or off. */
    public static void showSettings(Activity activity, String base) {
        boolean on = enabled(activity).contains(base);
        new AlertDialog.Builder(activity).setTitle("Alerts")
            .setMessage(on ? "Alerts are on for this company." : "Alerts are off for this company.")
            .setPositiveButton(on ? "Turn off" : "Turn on", (dialog, which) -> {
                if (on) forget(activity, base);
                // CompanyActivity.onRequestPermissionsResult answers 4104 by calling enable.
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4104);
                } else enable(activity, base);
            })
            .setNegativeButton("Close", null).show();
    }

    public static void enable(Context context, String base) {
        Set<String> on = enabled(context); on.add(base);
        prefs(context).edit().putStringSet(ENABLED, on).apply();
        refresh(context, base);
    }

    /** Registers the kept token again with base while its alerts are on. */
    public static void refresh(Context context, String base) {
        String token = prefs(context).getString(TOKEN, null);
        if (token != null && enabled(context).contains(base)) send(base, "register", token);
    }

    /** Keeps Firebase's new token and registers it with every company whose alerts are on. */
    public static void refreshAll(Context context, String token) {
        prefs(context).edit().putString(TOKEN, token).apply();
        for (String base : enabled(context)) send(base, "register", token);
    }

    /** Unregisters the kept token from base and turns its alerts off. */
    public static void forget(Context context, String base) {
        String token = prefs(context).getString(TOKEN, null);
        if (token != null) send(base, "unregister", token);
        Set<String> on = enabled(context); on.remove(base);
        prefs(context).edit().putStringSet(ENABLED, on).apply();
    }

    /** Posts a company's alert, only while alerts are on for it; tapping opens its action URL. */
    public static void showMessage(Context context, Map<String, String> data) {
        String server = data.get("server");
        if (server == null || !enabled(context).contains(server)) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Company alerts", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else builder = new Notification.Builder(context);
        Intent open = new Intent(context, CompanyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(CompanyActivity.EXTRA_TARGET_URL, server).putExtra(CompanyActivity.EXTRA_PUSH_URL, data.get("url"));
        // Each alert gets its own notification and PendingIntent, so none takes another's action.
        int id = prefs(context).getInt(NEXT_ID, 1); prefs(context).edit().putInt(NEXT_ID, id + 1).apply();
        builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(data.get("title"))
            .setContentText(data.get("body")).setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        manager.notify(id, builder.build());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A copy, since the set that SharedPreferences returns must not be changed. */
    private static Set<String> enabled(Context context) {
        return new HashSet<>(prefs(context).getStringSet(ENABLED, new HashSet<>()));
    }

    private static void send(String base, String action, String token) {
        String cookie = CookieManager.getInstance().getCookie(base);
        SENDER.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(base + "push.php").openConnection();
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                byte[] body = ("action=" + action + "&token=" + URLEncoder.encode(token, "UTF-8")
                    + "&platform=android").getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
                connection.getResponseCode(); connection.disconnect();
            } catch (IOException error) { /* dropped: the next finished page registers again */ }
        });
    }
}
