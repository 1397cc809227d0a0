/*
 * Helpers shared by the activity tests: company passes the URL, font size and name extras and runs
 * the activity through setup, find searches the view tree depth first, click presses the view with
 * a given text, and request builds a WebResourceRequest as a dynamic proxy.
 */
package au.com.miberex.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/** Starts CompanyActivity as its launcher does, and finds the views it builds in code. */
final class Screens {
    private Screens() {}

    static CompanyActivity company(String url, String font, String name) {
        return Robolectric.buildActivity(CompanyActivity.class, new Intent(RuntimeEnvironment.getApplication(), CompanyActivity.class)
            .putExtra(CompanyActivity.EXTRA_TARGET_URL, url).putExtra(CompanyActivity.EXTRA_FONT_SIZE, font)
            .putExtra(CompanyActivity.EXTRA_COMPANY_NAME, name)).setup().get();
    }

    /** The first view of the type, with the text when one is given. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        // Checks the view itself before its children and returns the first match; labels such as
        // "⌂\nHome" must match the whole text, newline included.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static WebView web(Activity activity) { return find(activity.getWindow().getDecorView(), WebView.class, null); }

    static void click(Activity activity, String text) {
        find(activity.getWindow().getDecorView(), TextView.class, text).performClick();
    }

    /**
     * The proxy answers only getUrl and isForMainFrame, which is what the link and print tests
     * need; any other call returns null.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(Screens.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
                : method.getName().equals("isForMainFrame") ? (Object) mainFrame : null);
    }
}
