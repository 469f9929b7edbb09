/*
 * Shows a full-screen WebView product listing page, choosing its address from the card and
 * customer ids stored in the "mmcard" preferences, and keeps link navigation inside that view.
 * After each page finishes loading, an address containing "get_points_bt" starts BTClientActivity;
 * the back key walks the WebView history before leaving the activity.
 */
package com.veltevio.apppod.mmcard.popeyes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.logging.Logger;

public class Tab3Activity extends Activity 
{
	private static final Logger log = Logger.getLogger(Tab3Activity.class.getName());
	WebView webview;
    LinearLayout ll;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		SharedPreferences settings = getSharedPreferences("mmcard",Context.MODE_PRIVATE);
		
		webview = new WebView(this);
		setContentView(webview);
		
		webview.setWebChromeClient(new WebChromeClient());
		webview.setWebViewClient(new HelloWebViewClient());
		
		webview.getSettings().setJavaScriptEnabled(true);
		
		// Both ids default to 0 when absent, and only cardId picks the page, so a stored cid with
		// no card still gets the plain listing without ids.
		long cid = settings.getLong("cid", 0);
		long cardId = settings.getLong("cardid", 0);
		if (cardId == 0)
		{
			webview.loadUrl("http://www.loyaltycard.example/bootstrapui/consumer_product_listing.jsp?mid=941");
		}
		else
		{
			webview.loadUrl("https://www.loyaltycard.example/bootstrapui/consumer_product_listing.jsp?mid=941"+"&cid="+cid+"&cardid="+cardId);
		}
		
		
		ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		// The empty vertical layout is added as a child of the WebView itself, not beside it.
		webview.addView(ll);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back returns to the previous page while history exists; otherwise default handling
		// applies and the activity can close.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) 
		{
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class HelloWebViewClient extends WebViewClient
	{
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) 
	{
		// Loading the URL in the same view and returning true keeps every clicked link inside this
		// WebView instead of handing it to another app.
		view.loadUrl(url);
		return true;
	}
	
	@Override
	public void onPageFinished(WebView view, String address)
	{
		log.info("ADDRESS:TAB2"+address);
		// Checked after every finished load, so each load of such an address starts the activity
		// again.
		if (address.contains("get_points_bt"))
		{
			Intent intent = new Intent(Tab3Activity.this, BTClientActivity.class);
			startActivity(intent);
		}
	}
	}

}
