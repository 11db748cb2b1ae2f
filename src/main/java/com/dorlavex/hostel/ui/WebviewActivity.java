package com.dorlavex.hostel.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorlavex.hostel.R;

import org.apache.log4j.Logger;

/**
 * Shows a web page (e.g. a booking page) inside the app. Without a url it says the page is not
 * available and closes.
 */
public class WebviewActivity extends Activity {
	private final Logger logger = Logger.getLogger(WebviewActivity.class);
	private static final String EXTRA_URL = "url";

	public static void selfStartWithIntent(Context context, String url) {
		Intent intent = new Intent(context, WebviewActivity.class);
		intent.putExtra(EXTRA_URL, url);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String url = getIntent().getStringExtra(EXTRA_URL);
		logger.debug("onCreate " + url);
		if (TextUtils.isEmpty(url)) {
			Toast.makeText(this, R.string.yuding_page_unavailable, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setContentView(R.layout.webview_activity_layout);
		WebView webView = (WebView) findViewById(R.id.web_view);
		// links open in this view rather than in a browser
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}
}
