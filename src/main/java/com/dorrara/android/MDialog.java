/*
 * Shows a translucent full-screen dialog that holds a JavaScript-enabled WebView on the given URL,
 * plus a close button when cancel is set. Its client lets normal navigation through and catches
 * any URL that starts with Dorrara.REDIRECT_URL or "rrconnect". It parses the URL's values, and
 * the "error" value picks the callback: none gives onComplete, "login_denied" gives onCancel, and
 * any other value gives onError. Every ending, including a load error or the close button,
 * dismisses the dialog; with a null listener it only logs.
 */
package com.dorrara.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.dorrara.android.tool.CloseButton;

/**
 * The web dialog behind Dorrara.dialog: loads the page and ends at the redirect to REDIRECT_URL
 * (or the rrconnect scheme), whose values reach the listener, if there is one.
 */
public class MDialog extends Dialog {
	private static final String TAG = "MDialog";

	private String mUrl;
	private boolean mCancel;
	private Dorrara.DialogListener mListener;

	/**
	 * appKey is accepted but not kept.
	 */
	public MDialog(Context context, String appKey, String url, boolean cancel, Dorrara.DialogListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mUrl = url;
		mCancel = cancel;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView; requesting a window feature after
		// content is set is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		RelativeLayout content = new RelativeLayout(getContext());
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MWebViewClient());
		webView.loadUrl(mUrl);
		content.addView(webView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (mCancel) {
			CloseButton close = new CloseButton(getContext());
			((RelativeLayout.LayoutParams) close.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onCancel();
					}
					dismiss();
				}
			});
			content.addView(close);
		}
		setContentView(content);
	}

	private class MWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Util.log(TAG, "redirect: " + url);
			// Returning false lets the WebView load any other URL itself.
			if (!url.startsWith(Dorrara.REDIRECT_URL) && !url.startsWith("rrconnect")) {
				return false;
			}
			Bundle values = Util.parseUrl(url);
			String error = values.getString("error");
			if (mListener == null) {
				Util.log(TAG, "no listener for: " + url);
			} else if (error == null) {
				mListener.onComplete(values);
			} else if (error.equals("login_denied")) {
				mListener.onCancel();
			} else {
				mListener.onError(new DorraraError(error));
			}
			dismiss();
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (mListener != null) {
				mListener.onError(new DorraraError(description));
			}
			dismiss();
		}
	}
}
