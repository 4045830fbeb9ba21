/*
 * Activity that shows the page named by the "default_url" extra in a JavaScript-enabled WebView.
 * Whenever finish is called, it first sends a local broadcast carrying the caller's "response_id"
 * extra, then finishes.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the "default_url" page; when it finishes, tells the caller by a local broadcast with its
 * "response_id".
 */
public class RalnevanDashboardActivity extends Activity {

	public static String getBroadcastAction() {
		// For example "com.ralnevan.android.activity.RalnevanDashboardActivity.FINISHED"; a
		// receiver must register for this exact action.
		return RalnevanDashboardActivity.class.getName() + ".FINISHED";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this view instead of handing them to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("default_url"));
		setContentView(webView);
	}

	@Override
	public void finish() {
		Intent intent = new Intent(getBroadcastAction());
		intent.putExtra("response_id", getIntent().getStringExtra("response_id"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		super.finish();
	}
}
