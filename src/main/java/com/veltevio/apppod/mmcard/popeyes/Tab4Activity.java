/*
 * Shows account pages in a full-screen WebView: a login page when either stored id is missing,
 * otherwise a settings page for the stored customer and card. After each page load,
 * MMCardWebViewClient inspects the address, starting BTClientActivity for "#BT_PAY" and copying
 * cid and cardid query values into the "mmcard" preferences that both onCreate here and
 * Tab3Activity read. The back key steps through page history first.
 */
package com.veltevio.apppod.mmcard.popeyes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.logging.Logger;

public class Tab4Activity extends Activity 
{
	private static final Logger log = Logger.getLogger(Tab4Activity.class.getName());
	WebView webview;
    LinearLayout ll;
	Button actBtn;
	EditText toAdd;
	TextView txtView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		SharedPreferences settings = getSharedPreferences("mmcard", Context.MODE_PRIVATE);
		
		webview = new WebView(this);
		setContentView(webview);
		
		webview.setWebChromeClient(new WebChromeClient());
		webview.setWebViewClient(new MMCardWebViewClient());
		
		webview.getSettings().setJavaScriptEnabled(true);
		
		long cid = settings.getLong("cid", 0);
		long cardId = settings.getLong("cardid", 0);
		
		// Zero in either id counts as not logged in, so cid=5 with cardid=0 still loads the login
		// page.
		if (cid == 0 || cardId == 0)
		{
			webview.loadUrl("http://www.loyaltycard.example/bootstrapui/consumer_login.jsp?mid=941");
		}
		else
		{
			webview.loadUrl("https://www.loyaltycard.example/bootstrapui/consumer_settings.jsp?cid="+cid+"&cardid="+cardId);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) 
		{
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Keeps links in this view but, unlike MMCardWebViewClient, does nothing when a page finishes.
	 */
	private class HelloWebViewClient extends WebViewClient
	{
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) 
	{
		view.loadUrl(url);
		return true;
	}
	
	}
	
	private class MMCardWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String address)
		{
			log.info("ADDRESS:"+address);
			// "#BT_PAY" is tested first, so an address containing it and a status or settings page
			// name only starts the activity.
			if (address.contains("#BT_PAY"))
			{
				log.info("ADDRESS:TAB2"+address);
				Intent intent = new Intent(Tab4Activity.this, BTClientActivity.class);
				startActivity(intent);
			}
			else if (address.contains("consumer_status.jsp"))
			{
				// The card id is the cardid parameter of the page address
				String cardId = Uri.parse(address).getQueryParameter("cardid");
				
				long returnId;
				try
				{
					// getQueryParameter gives null when cardid is absent, and Long.parseLong
					// throws NumberFormatException for null as well as non-numeric text, so both
					// cases leave the stored card id unchanged.
					returnId = Long.parseLong(cardId);
				}
				catch (NumberFormatException e)
				{
					return; // no card id in the address
				}
			
				SharedPreferences settings = getSharedPreferences("mmcard", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("cardid", returnId);
				// commit writes synchronously; for "consumer_status.jsp?cardid=42" the stored
				// cardid becomes 42, used on the next onCreate of either tab.
				editor.commit();
			}
			else if (address.contains("consumer_settings.jsp"))
			{
				Uri uri = Uri.parse(address);
				String cId = uri.getQueryParameter("cid");
				String cardid = uri.getQueryParameter("cardid");
				long cardId;
				long custId;
				try
				{
					// Both values must parse before anything is written, so an address carrying
					// only cardid updates neither stored id.
					cardId = Long.parseLong(cardid);
					custId = Long.parseLong(cId);
				}
				catch (NumberFormatException e)
				{
					return; // no customer or card id in the address
				}
			
				SharedPreferences settings = getSharedPreferences("mmcard", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("cid", custId);
				// Saving both ids together means the next onCreate here skips login and opens the
				// settings page for this pair.
				editor.putLong("cardid", cardId);
				editor.commit();
			}
		}
	}
	
}
