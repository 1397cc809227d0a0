package au.com.miberex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** Starts the app as its launcher does: MainActivity over the bundled page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView page = main.getBridge().getWebView();

    /**
     * Reflection reaches the object registered under MidasNative; setAccessible lets the call go
     * through even if that object's class is not public.
     */
    private void openCompany(String url) throws Exception {
        Object launcher = shadowOf(page).getJavascriptInterface("MidasNative");
        Method open = launcher.getClass().getMethod("openCompany", String.class, String.class, String.class);
        open.setAccessible(true);
        open.invoke(launcher, url, "large", "Acme");
    }

    @Test public void bundledPageOpensOnlyHttpsCompanies() throws Exception {
        assertEquals("https://localhost/", page.getUrl());
        openCompany("https://acme.example/midas/");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CompanyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://acme.example/midas/", started.getStringExtra(CompanyActivity.EXTRA_TARGET_URL));
        assertEquals("large", started.getStringExtra(CompanyActivity.EXTRA_FONT_SIZE));
        assertEquals("Acme", started.getStringExtra(CompanyActivity.EXTRA_COMPANY_NAME));

        // Neither a plain-http URL nor a call made after the WebView has left the bundled page
        // starts any activity.
        openCompany("http://acme.example/midas/");
        assertNull(shadowOf(main).getNextStartedActivity());
        page.loadUrl("https://elsewhere.example/");
        openCompany("https://acme.example/midas/");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test public void companiesShowsTheListAgain() throws Exception {
        openCompany("https://acme.example/midas/");
        Intent started = shadowOf(main).getNextStartedActivity();
        // The button label is matched in both forms, on one line and split over two, and each must
        // finish the company screen with RESULT_OK.
        for (String companies : new String[]{"⇄ Companies", "⇄\nCompanies"}) {
            CompanyActivity company = Robolectric.buildActivity(CompanyActivity.class, started).setup().get();
            Screens.click(company, companies);
            assertTrue(company.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(company).getResultCode());
        }
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals("window.dispatchEvent(new Event('midas-show-companies'))", shadowOf(page).getLastEvaluatedJavascript());
    }
}
