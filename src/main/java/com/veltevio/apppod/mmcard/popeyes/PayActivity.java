/*
 * Shows a payment page in a WebView, chosen from the "tabs" preferences. When tab1 and tab2 are
 * both 0, it loads a default page and overlays a red activation notice. Otherwise it loads the
 * page whose id is tab1. The back key steps back through web history before leaving the activity.
 */
package com.veltevio.apppod.mmcard.popeyes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PayActivity extends Activity {
    WebView webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("tabs",
                Context.MODE_PRIVATE);

        webview = new WebView(this);
        setContentView(webview);
        webview.setWebViewClient(new HelloWebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);

        // Absent keys read as 0.
        int tab1 = preferences.getInt("tab1", 0);
        int tab2 = preferences.getInt("tab2", 0);

        // tab2 only takes part in this check. For example, tab1=0 and tab2=5 takes the else branch
        // and loads id=0.
        if (tab1 == 0 && tab2 == 0) {
            webview.loadUrl("https://www.loyalty-portal.example/bootstrapui/mod_stripe_pay.jsp?id=445");

            final LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams txtViewlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            final TextView txtView = new TextView(this);
            txtView.setBackgroundColor(Color.WHITE);
            txtView.setText("Activate your account!");
            txtView.setTextColor(Color.RED);

            txtViewlayoutParams.setMargins(50, 150, 30, 0);
            ll.addView(txtView, txtViewlayoutParams);
            // The notice is added as a child of the WebView, so it is drawn over the payment page.
            webview.addView(ll);
        } else {
            webview.loadUrl("https://www.loyalty-portal.example/bootstrapui/mod_stripe_pay.jsp?id="
                    + tab1);
        }

    }

    /**
     * Keeps followed links inside this WebView.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes Back while the page has history and falls back to the default behaviour
        // otherwise.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
