/*
 * Loads the page named by the "url" extra into a JavaScript-enabled WebView and keeps every
 * followed link inside it.
 */
package com.syverel.app.hybrid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syverel.app.hybrid.R;

/**
 * Shows the page of the string extra "url"; links open in the same WebView.
 */
public class WebActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		WebView wv = (WebView) findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true stops the system from handing the
				// navigation to another app.
				view.loadUrl(url);
				return true;
			}
		});
		// The extras bundle must exist and hold a "url" string; MipcaActivityCapture supplies it
		// that way.
		wv.loadUrl(getIntent().getExtras().getString("url"));
	}
}
