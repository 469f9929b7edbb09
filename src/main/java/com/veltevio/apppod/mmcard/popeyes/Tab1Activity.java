/*
 * Shows the card home page in a WebView. It reads "cardid" from the "mmcard" preferences file,
 * which is not the file ConsumerActivity writes. With a nonzero id, it loads the https page with
 * the card id; with 0, it loads the plain http page without it. Back navigates web history first.
 */
package com.veltevio.apppod.mmcard.popeyes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Tab1Activity extends Activity {
	WebView webview;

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
		// A stored id of 0, or no stored id, takes the else branch.
		if (cardid != 0) {
			webview.loadUrl("https://www.loyalty-portal.example/view_mod_mmcard_home.jsp?cardid="
					+ cardid + "&mid=941");
		} else {
			webview.loadUrl("http://www.loyalty-portal.example/view_mod_mmcard_home.jsp?mid=941");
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
		// Back goes to the previous page while history exists; otherwise the activity handles it
		// normally.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
