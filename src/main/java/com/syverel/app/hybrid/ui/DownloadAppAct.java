/*
 * Activity that shows the web layout and loads a fixed app download page into its WebView, using
 * default WebView settings.
 */
package com.syverel.app.hybrid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.syverel.app.hybrid.R;

public class DownloadAppAct extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		WebView webview=(WebView) findViewById(R.id.wv);
		webview.loadUrl("http://www.shop-portal.example/apps");
	}
}
