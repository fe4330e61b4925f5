/*
 * Opens a screen that shows a title above a WebView and loads the address passed in the starting
 * intent.
 */
package com.syrevan.epubtest;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows one web page inside the app: the caller passes its title as "webview-title" and its
 * address as "webview-url".
 */
public class WebviewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before the findViewById calls below, because both the title
		// view and the WebView come from it.
		inflateContent(R.layout.activity_webview);
		((TextView) findViewById(R.id.webview_title)).setText(getIntent().getStringExtra("webview-title"));
		WebView webView = (WebView) findViewById(R.id.webview);
		// Links open in this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("webview-url"));
	}
}
