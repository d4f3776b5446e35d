package com.tortadex.imaxlive;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the portal's web client with the device's mac cookie, as a set-top box does before it
 * talks to the portal's API, and returns to Launcher once the page has loaded or failed.
 */
public class WebViewActivity extends AppCompatActivity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("portalUrl");
		String mac = getIntent().getStringExtra("mac");
		CookieManager.getInstance().setCookie(url, "mac=" + StalkerProtocol.enc(mac));
		CookieManager.getInstance().setCookie(url, "stb_lang=en");

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				done();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				done();
			}
		});
		setContentView(webView);
		webView.loadUrl(url);
	}

	void done() {
		if (!isFinishing()) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
