/*
 * Checks the tab screens' start URLs and their page handling. Tabs build their address from the
 * "mmcard" preferences (cid, cardid) or the "tabs" preferences and switch to https once a card is
 * saved. Tab4 saves cid and cardid from finished status and settings pages, and the pages
 * get_points_bt.jsp and pay.jsp#BT_PAY start BTClientActivity. Links load in the same WebView and
 * Back walks its history.
 */
package com.veltevio.apppod.mmcard.popeyes;

import static com.veltevio.apppod.mmcard.popeyes.ConsumerActivityTest.pageFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * The preferences the tabs read their saved card from; tests write here before building an
     * activity.
     */
    private final SharedPreferences mmcard =
            RuntimeEnvironment.getApplication().getSharedPreferences("mmcard", Context.MODE_PRIVATE);

    private static String loaded(WebView webview) {
        return shadowOf(webview).getLastLoadedUrl();
    }

    /**
     * Takes the next started intent, so each call checks one start.
     */
    private static void assertStartsBTClient(Activity activity) {
        assertEquals(BTClientActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardHomeWithAndWithoutSavedCard() {
        // Without a saved card the URL is plain http with mid only; with cardid 34 it becomes
        // https with cardid before mid.
        assertEquals("http://www.loyalty-portal.example/view_mod_mmcard_home.jsp?mid=941",
                loaded(Robolectric.buildActivity(Tab1Activity.class).setup().get().webview));
        mmcard.edit().putLong("cardid", 34).commit();
        assertEquals("https://www.loyalty-portal.example/view_mod_mmcard_home.jsp?cardid=34&mid=941",
                loaded(Robolectric.buildActivity(Tab1Activity.class).setup().get().webview));
    }

    @Test
    public void listingPage() {
        assertEquals("http://www.loyalty-portal.example/view_mod_listing.jsp?id=1003",
                loaded(Robolectric.buildActivity(Tab2Activity.class).setup().get().webview));
    }

    @Test
    public void productsWithSavedCardAndBluetoothPoints() {
        mmcard.edit().putLong("cid", 12).putLong("cardid", 34).commit();
        Tab3Activity products = Robolectric.buildActivity(Tab3Activity.class).setup().get();
        assertEquals("https://www.loyaltycard.example/bootstrapui/consumer_product_listing.jsp?mid=941&cid=12&cardid=34",
                loaded(products.webview));
        pageFinished(products.webview, "http://www.loyaltycard.example/bootstrapui/get_points_bt.jsp");
        assertStartsBTClient(products);
    }

    @Test
    public void accountSavesCardFromStatusAndSettingsPages() {
        Tab4Activity account = Robolectric.buildActivity(Tab4Activity.class).setup().get();
        assertEquals("http://www.loyaltycard.example/bootstrapui/consumer_login.jsp?mid=941", loaded(account.webview));
        // A status page sets only cardid, while a settings page sets cid and cardid in either
        // order. Extra parameters such as mid are ignored, and a status page with no cardid keeps
        // the stored 78.
        pageFinished(account.webview, "http://www.loyaltycard.example/bootstrapui/consumer_status.jsp?cardid=34");
        assertEquals(34, mmcard.getLong("cardid", 0));
        pageFinished(account.webview, "http://www.loyaltycard.example/bootstrapui/consumer_settings.jsp?cid=12&cardid=56");
        assertEquals(12, mmcard.getLong("cid", 0));
        assertEquals(56, mmcard.getLong("cardid", 0));
        pageFinished(account.webview, "http://www.loyaltycard.example/bootstrapui/consumer_status.jsp?cardid=78&mid=941");
        assertEquals(78, mmcard.getLong("cardid", 0));
        pageFinished(account.webview, "http://www.loyaltycard.example/bootstrapui/consumer_status.jsp");
        assertEquals(78, mmcard.getLong("cardid", 0));
        pageFinished(account.webview, "http://www.loyaltycard.example/bootstrapui/consumer_settings.jsp?cardid=90&cid=11");
        assertEquals(11, mmcard.getLong("cid", 0));
        assertEquals(90, mmcard.getLong("cardid", 0));
        pageFinished(account.webview, "http://www.loyaltycard.example/bootstrapui/pay.jsp#BT_PAY");
        assertStartsBTClient(account);

        // A fresh Tab4 with a saved cid=11 and cardid=90 opens the settings page for that card
        // instead of login.
        account = Robolectric.buildActivity(Tab4Activity.class).setup().get();
        assertEquals("https://www.loyaltycard.example/bootstrapui/consumer_settings.jsp?cid=11&cardid=90",
                loaded(account.webview));
    }

    @Test
    public void payAsksToActivateWithoutTabs() {
        // Without tab1 in "tabs", id 445 is used and an "Activate your account!" TextView sits
        // inside the WebView's first child. With tab1=450 the id follows it and the WebView has no
        // children.
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        assertEquals("https://www.loyalty-portal.example/bootstrapui/mod_stripe_pay.jsp?id=445", loaded(pay.webview));
        TextView notice = (TextView) ((ViewGroup) pay.webview.getChildAt(0)).getChildAt(0);
        assertEquals("Activate your account!", notice.getText().toString());

        RuntimeEnvironment.getApplication().getSharedPreferences("tabs", Context.MODE_PRIVATE)
                .edit().putInt("tab1", 450).commit();
        pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        assertEquals("https://www.loyalty-portal.example/bootstrapui/mod_stripe_pay.jsp?id=450", loaded(pay.webview));
        assertEquals(0, pay.webview.getChildCount());
    }

    @Test
    public void linksOpenInPlaceAndBackGoesBack() {
        Tab2Activity listing = Robolectric.buildActivity(Tab2Activity.class).setup().get();
        // The shadow WebView's history is filled by hand here, so Back has a start entry to return
        // to.
        shadowOf(listing.webview).pushEntryToHistory(loaded(listing.webview));
        String link = "http://www.loyalty-portal.example/view_mod_listing.jsp?id=1004";
        // True means the activity handled the link itself by loading it into the same WebView,
        // rather than leaving it to another app.
        assertTrue(shadowOf(listing.webview).getWebViewClient().shouldOverrideUrlLoading(listing.webview, link));
        assertEquals(link, loaded(listing.webview));
        shadowOf(listing.webview).pushEntryToHistory(link);
        // Back is expected to be consumed and to return the WebView to the id=1003 page.
        assertTrue(listing.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("http://www.loyalty-portal.example/view_mod_listing.jsp?id=1003", listing.webview.getOriginalUrl());
    }
}
