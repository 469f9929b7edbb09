/*
 * Shows a fixed listing page in a WebView and keeps followed links inside it. The back key returns
 * through the WebView's history before the activity handles it.
 */
package com.veltevio.apppod.mmcard.popeyes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.logging.Logger;

public class Tab2Activity extends Activity {
	WebView webview;
	LinearLayout ll;
	private static final Logger log = Logger.getLogger(Tab2Activity.class
			.getName());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = getSharedPreferences("mmcard",
				Context.MODE_PRIVATE);

		webview = new WebView(this);
		setContentView(webview);
		webview.setWebViewClient(new HelloWebViewClient());
		webview.getSettings().setJavaScriptEnabled(true);

		long cardid = preferences.getLong("cardid", 0);

		if (cardid == 0) {
			webview.loadUrl("http://www.loyalty-portal.example/view_mod_listing.jsp?id=1003");
		} else {
			webview.loadUrl("http://www.loyalty-portal.example/view_mod_listing.jsp?id=1003");
		}

		ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		webview.addView(ll);

	}

	/**
	 * Handles link loading in this WebView so navigation stays inside the activity.
	 */
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String address) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous page while history exists; otherwise the activity handles it
		// normally.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
