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
		WebView webview=new WebView(this);
		webview.loadUrl("http://www.shop-portal.example/apps");
	}
}
