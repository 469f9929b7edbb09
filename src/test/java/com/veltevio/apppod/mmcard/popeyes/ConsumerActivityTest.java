/*
 * Tests ConsumerActivity's WebView home page and its device registration. Values in the
 * "ConsumerActivity" preferences decide the first URL. A finished auth page stores cid and cardid
 * and, when the Play services package is installed, registers the device with a local HTTP server
 * on port 80 that records each registration. setUp runs AsyncTask work inline so registration
 * finishes inside pageFinished, and it clears the recorded registrations. pageFinished and
 * installPlayServices are shared with the other test classes.
 */
package com.veltevio.apppod.mmcard.popeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Map;

import portal.RegisterDevice;

@RunWith(RobolectricTestRunner.class)
public class ConsumerActivityTest {
    private static final String AUTH = "http://www.loyalty-portal.example/auth?cid=12&cardid=34&x=1";
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // This is the preferences file the activity's results are read back from, by the name
        // "ConsumerActivity".
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ConsumerActivity", Context.MODE_PRIVATE);
        // Runnable::run executes AsyncTask work on the calling thread, so a registration started
        // by a page has completed when pageFinished returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // registrations is static and outlives a test, so it is emptied to keep counts per test.
        RegisterDevice.registrations.clear();
    }

    /**
     * Calls the WebView client's onPageFinished directly, as if the page at address had loaded,
     * with no network involved.
     */
    static void pageFinished(android.webkit.WebView view, String address) {
        shadowOf(view).getWebViewClient().onPageFinished(view, address);
    }

    @Test
    public void homeLoadsSavedCardAndShowsProgressWhileLoading() {
        // consumer_version 5 and card_id 7 should appear as cid=5&cardid=7 in the start URL.
        prefs.edit().putLong("consumer_version", 5).putLong("card_id", 7).commit();
        ConsumerActivity home = Robolectric.buildActivity(ConsumerActivity.class).setup().get();
        assertEquals("https://www.loyalty-portal.example/bootstrapui/consumer_home_flip_new.jsp?mid=1158&cid=5&cardid=7",
                shadowOf(home.webview).getLastLoadedUrl());
        // Progress 100 hides the bar; a lower value shows it again with that value, as 40 shows.
        shadowOf(home.webview).getWebChromeClient().onProgressChanged(home.webview, 100);
        assertEquals(View.GONE, home.progressBar.getVisibility());
        shadowOf(home.webview).getWebChromeClient().onProgressChanged(home.webview, 40);
        assertEquals(View.VISIBLE, home.progressBar.getVisibility());
        assertEquals(40, home.progressBar.getProgress());
    }

    @Test
    public void signInRegistersDeviceWithPortal() throws Exception {
        installPlayServices();
        HttpServer portal = RegisterDevice.start(80);
        try {
            ConsumerActivity home = Robolectric.buildActivity(ConsumerActivity.class).setup().get();
            pageFinished(home.webview, AUTH);
        } finally {
            // The server is stopped in finally so port 80 is free even when building the activity
            // or finishing the page throws.
            portal.stop(0);
        }
        // The auth URL's cid=12 and cardid=34 are expected as stored longs, and the posted rid
        // must equal the saved registration id.
        assertEquals(12, prefs.getLong("consumer_version", 0));
        assertEquals(34, prefs.getLong("card_id", 0));
        assertEquals(1, RegisterDevice.registrations.size());
        Map<String, String> registration = RegisterDevice.registrations.get(0);
        assertEquals("1158", registration.get("mid"));
        assertEquals("12", registration.get("cid"));
        assertEquals(prefs.getString("registration_id", null), registration.get("rid"));
        assertEquals(1, prefs.getInt("app_version", 0));
    }

    @Test
    public void registrationThePortalMissedIsSentAtNextSignIn() throws Exception {
        installPlayServices();
        ConsumerActivity home = Robolectric.buildActivity(ConsumerActivity.class).setup().get();
        pageFinished(home.webview, AUTH);
        // With no server listening, the first sign-in saves no id; the second, with the server up,
        // must send a new one.
        assertNull(prefs.getString("registration_id", null));
        HttpServer portal = RegisterDevice.start(80);
        try {
            pageFinished(home.webview, AUTH);
        } finally {
            portal.stop(0);
        }
        assertEquals(prefs.getString("registration_id", null), RegisterDevice.registrations.get(0).get("rid"));
    }

    @Test
    public void storedRegistrationIsKeptForSameVersion() {
        installPlayServices();
        // A stored id saved with app_version 1 is expected to be reused as is, with no new
        // registration.
        prefs.edit().putString("registration_id", "stored").putInt("app_version", 1).commit();
        ConsumerActivity home = Robolectric.buildActivity(ConsumerActivity.class).setup().get();
        pageFinished(home.webview, AUTH);
        assertEquals("stored", home.regid);
        assertEquals("stored", prefs.getString("registration_id", null));
    }

    @Test
    public void withoutPlayServicesShowsErrorAndRegistersNothing() {
        // Without the Play services package, sign-in shows an error dialog, keeps the activity
        // open and leaves the registration id unset.
        ConsumerActivity home = Robolectric.buildActivity(ConsumerActivity.class).setup().get();
        pageFinished(home.webview, AUTH);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(home.isFinishing());
        assertNull(home.regid);
        assertNull(prefs.getString("registration_id", null));
    }

    /**
     * An installed package named com.google.android.gms is what makes Play services count as
     * available on the test device.
     */
    static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }
}
