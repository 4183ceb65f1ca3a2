/*
 * A separate activity that loads the URL from its starting intent's "URL" extra into the WebView
 * of the web_view_popup layout and inflates its own options menu.
 */
package com.braberen.manageitapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;

/**
 * Shows the page at the extra "URL" in a WebView of its own, over MainActivity.
 */
public class WebViewPopup extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_popup);

		WebView webView = (WebView) findViewById(R.id.webViewPopup);
		// MainActivityTest.bridgeOpensThePopupWithTheUrl checks that this WebView loads exactly
		// the URL passed to doWebViewPopup.
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_web_view_popup, menu);
		return true;
	}
}
