/*
 * Shows the login pages in a web view inside a dialog and steers their navigation. loadUrl loads a
 * page and can show a spinner and arm a 30-second timer; if the page is still loading when the
 * timer fires, the dialog closes and error 408 goes to the login controller. ngcore URLs become
 * controller calls chosen by their path. http and https pages on hosts the controller doesn't
 * allow open in an outside activity. A close button, added only when the platform supplies an
 * image, cancels the login.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.ralnevan.android.Error;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

/**
 * The login web dialog. It hands the server's ngcore:/// callbacks to the login controller and
 * opens pages of hosts that are not allowed outside.
 */
public class JPLoginDialog extends Dialog {
	private static final String TAG = "JPLoginDialog";
	private static final String NGCORE_SCHEME = "ngcore";
	private static final long TIMEOUT_MILLIS = 30000;

	private WebView mWebView;
	private ProgressBar mProgressBar;
	private final Handler mHandler = new Handler();
	/**
	 * Set by onPageStarted and cleared by onPageFinished or by the timer itself. The timer acts
	 * only while this is true, so a late timer after a finished page does nothing.
	 */
	private boolean mPageLoading = false;
	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			if (mPageLoading) {
				MLog.w(TAG, "page load timed out");
				mPageLoading = false;
				// The dialog is dismissed before the controller hears of the error.
				dismiss();
				Error error = new Error();
				error.setCode(408);
				error.setDescription("timeout");
				try {
					LoginController.getInstance().onLoginError(error);
				} catch (SDKException e) {
					MLog.e(TAG, "onLoginError error:", e);
				}
			}
		}
	};

	public JPLoginDialog(Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FrameLayout content = new FrameLayout(activity);

		mWebView = new WebView(activity);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new LoginWebViewClient());
		content.addView(mWebView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mProgressBar = new ProgressBar(activity);
		mProgressBar.setVisibility(View.GONE);
		content.addView(mProgressBar, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		// Zero means no close image was registered, so no button is added at all.
		int closeButtonId = Platform.getInstance().getCloseButtonId();
		if (closeButtonId != 0) {
			ImageButton closeButton = new ImageButton(activity);
			closeButton.setImageResource(closeButtonId);
			closeButton.setBackgroundColor(Color.TRANSPARENT);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					try {
						LoginController.getInstance().onLoginCancel();
					} catch (SDKException e) {
						MLog.e(TAG, "onLoginCancel error:", e);
					}
				}
			});
			content.addView(closeButton, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
		setContentView(content);
	}

	public void loadUrl(String url, LoadUrlOption option) {
		mProgressBar.setVisibility(option.showProgress ? View.VISIBLE : View.GONE);
		// With showWebView false the page loads in a hidden dialog; show() runs only when the
		// dialog isn't already showing.
		if (option.showWebView && !isShowing()) {
			show();
		}
		// Any earlier timer is removed first. Each load therefore gets a fresh 30 seconds, and a
		// load without checkTimeout is never cut off by a timer left from the load before.
		mHandler.removeCallbacks(mTimeout);
		if (option.checkTimeout) {
			mHandler.postDelayed(mTimeout, TIMEOUT_MILLIS);
		}
		mWebView.loadUrl(url);
	}

	public void onPause() {
		mWebView.onPause();
	}

	private void handleNgcoreCommand(String url) throws SDKException {
		String command = Uri.parse(url).getPath().replace("/", "");
		LoginController controller = LoginController.getInstance();
		if (command.equals("oauth_callback")) {
			controller.handleTokenUpdateResponse(url);
		} else if (command.equals("session")) {
			controller.handleSessionResponse(url);
		} else if (command.equals("sso_login")) {
			controller.handleSsoLoginResponse(url);
		} else if (command.equals("login_cancel")) {
			controller.handleLoginCancelResponse(url);
		} else if (command.equals("launching")) {
			controller.handleLaunchingResponse(url);
		} else if (command.equals("outgoing")) {
			controller.handleOutgoingResponse(url);
		} else {
			MLog.w(TAG, "unknown command:" + url);
		}
	}

	private class LoginWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			MLog.d(TAG, "url:" + url);
			Uri uri = Uri.parse(url);
			try {
				// ngcore URLs are always consumed, so the web view never tries to load that
				// scheme.
				if (NGCORE_SCHEME.equals(uri.getScheme())) {
					handleNgcoreCommand(url);
					return true;
				}
				// A page on an allowed host, or a URL with any other scheme, falls through to
				// return false and loads inside the dialog.
				if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
						&& !LoginController.getInstance().isAllowedHost(uri.getHost())) {
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
					return true;
				}
			} catch (SDKException e) {
				MLog.e(TAG, "login controller error:", e);
				// After a controller failure the navigation still counts as handled, so the page
				// stays where it was.
				return true;
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mPageLoading = true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mPageLoading = false;
			// Every finished page hides the spinner. A timer still posted then finds mPageLoading
			// false and does nothing.
			mProgressBar.setVisibility(View.GONE);
		}
	}
}
