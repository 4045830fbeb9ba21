/*
 * Full-screen translucent dialog that hosts the payment web page and turns its navigation into
 * Payment.Callback events. When the page navigates to a URL containing the completion path, the
 * parameters of that URL are parsed, server verification is started with its payment_sig,
 * onComplate is called and the dialog closes. The page can also call a JavaScript object named
 * "Android" to list unfinished transactions and verify each one; every verified transaction is
 * reported with the Checking callback type. The back key steps back through the WebView history
 * first and reports cancel only when there is no page left to return to.
 */
package com.dorrara.android.payment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorrara.android.AsyncRequest;
import com.dorrara.android.Util;
import com.dorrara.android.tool.CloseButton;

import org.json.JSONArray;
import org.json.JSONException;

public class WebViewDialog extends Dialog{
	/*--------member------*/
	private String TAG = "DorraraPaymentDialog";

	private RelativeLayout mContent;
	private CloseButton mCrossImage;
	private ProgressBar mProgressBar;
	private WebView mWebView;
	
	private Payment.Callback mPaymentCallback;
	
	
	/*------------params------*/
	private Context mContext;	
	private String mUrl;
	private String mPaymentUrl;
	private String mAppId;
	private String mSnid;
	private String mSecretKey;
	
	
	public WebViewDialog(Context context , String appId , String snid , String secretKey , String url , 
			String action , Bundle params , Payment.Callback paymentCallback) {
		super(context, android.R.style.Theme_Translucent);
		mContext = context;
		mPaymentCallback = paymentCallback;
		mPaymentUrl = url;
		// The URL is built as base + action + "?" + encoded params, e.g. base +
		// "payment/entercode?lang=en_US&appid=...".
		mUrl = mPaymentUrl + action + "?" + Util.encodeUrl(params);
		mAppId = appId;
		mSnid = snid;
		mSecretKey = secretKey;
				
		if (mUrl == null){
			throw new IllegalArgumentException("URL can not be null");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		super.onCreate(savedInstanceState);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		mContent = new RelativeLayout(mContext);
		mContent.setLayoutParams(layoutParams);
		mContent.setPadding(0, 0, 0, 0);
		// mContent must exist before this call, because setUpWebView adds the web view and close
		// button into it; the progress bar is added afterwards and so draws on top.
		setUpWebView();
		
		RelativeLayout.LayoutParams bar_param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		bar_param.addRule(RelativeLayout.CENTER_IN_PARENT);
		mProgressBar = new ProgressBar(getContext());
		mProgressBar.setLayoutParams(bar_param);
		mContent.addView(mProgressBar);
		
		setContentView(mContent);
	}
	
	@Override
	protected void onStop() {		
		super.onStop();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first; only on the first page is onCancel
		// reported, and the key then goes to Dialog's default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(mWebView.canGoBack()){
				mWebView.goBack();
				return true;
			}else {
				if(mPaymentCallback != null ) {
					mPaymentCallback.onCancel();
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {		
		//关闭按钮
		mCrossImage = new CloseButton(mContext);
				
		//web 网页主体
		mWebView = new WebView(mContext);
		// This fixed id is what the close button's ALIGN_TOP and ALIGN_RIGHT rules below refer to.
		mWebView.setId(1234);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach the bridge as "Android"; only the @JavascriptInterface methods are
		// callable from them.
		mWebView.addJavascriptInterface(new JavaScriptInterface(mContext), "Android");
		
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setWebViewClient(new DialogWebViewClient());
		mWebView.setWebChromeClient(new DialogWebChromeClient());	
		mWebView.loadUrl(mUrl);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				
		//包含 webView
		int margin = mCrossImage.dp2px(15);
		LinearLayout webViewContainer = new LinearLayout(getContext());
		webViewContainer.setPadding(margin, margin, margin, margin);
		webViewContainer.addView(mWebView,new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		
		mContent.addView(webViewContainer,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));		
	
		
		//关闭按钮layout
		RelativeLayout.LayoutParams btn_param = (RelativeLayout.LayoutParams)mCrossImage.getLayoutParams();
		btn_param.setMargins(mCrossImage.dp2px(-15), 0, 0, 0);
		btn_param.addRule(RelativeLayout.ALIGN_TOP,mWebView.getId());
		btn_param.addRule(RelativeLayout.ALIGN_RIGHT,mWebView.getId());
		// The button stays hidden until the first onPageFinished makes it visible.
		mCrossImage.setVisibility(View.INVISIBLE);
		mCrossImage.setLayoutParams(btn_param);
		mCrossImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mPaymentCallback != null) {
					mPaymentCallback.onCancel();
				}
				dismiss();
			}
		});
		mContent.addView(mCrossImage);
	}
	
	
	/**
	 * Completion is reported right after verification is started; the callback does not wait for
	 * the server's answer.
	 */
	private void onCallback(String url) {
		Util.log(TAG, "onCallback : " + url);
		// parse values in callback url
		Bundle values = Util.parseUrl(url);

		// callback server to verify transaction
		Payment.verifyTransaction(mAppId, mSecretKey, mSnid, mPaymentUrl, values.getString("payment_sig"));
		if (mPaymentCallback != null) {
			// callback onComplate
			values.putString("callback_type", Payment.CallBackType_Normal);
			mPaymentCallback.onComplate(values);
		}
		dismiss();
	}
	
	/*-----------inner class-------*/
	private class DialogWebChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}
	}


	private class DialogWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Util.log(TAG, "over: " + url);
			boolean handled = false;
			// The overrided flag makes onCallback run at most once per dialog, because the
			// completion URL can show up in both this method and onPageStarted; returning true
			// stops the WebView from loading it.
			if (url.contains(Payment.mComplete)&& !overrided) {
				handled = true;
				overrided = true;
				onCallback(url);
			}
	
			return handled;
		}
	
		private boolean overrided = false;

		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			Util.log(TAG, "start : " + url);
			super.onPageStarted(view, url, favicon);
			mProgressBar.setVisibility(View.VISIBLE);
			// Covers completion URLs that reach onPageStarted without passing through
			// shouldOverrideUrlLoading; the load is then stopped.
			if (url.contains(Payment.mComplete)&& !overrided) {
				shouldOverrideUrlLoading(view, url);
				mWebView.stopLoading();
			} 
		}
	
	
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs after every page load, so the spinner hides and the close button appears each
			// time.
			mProgressBar.setVisibility(View.GONE);
			mCrossImage.setVisibility(View.VISIBLE);
		}
	
	
		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Util.log(TAG, "onReceivedError: "+failingUrl);
		}
	}

	public class JavaScriptInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void checkUnfinishTransaction() {
			Bundle signedRequestParams = new Bundle();
			signedRequestParams.putString("snid", mSnid);

			String signedRequest = Util.generateSignedRequest(signedRequestParams, mSecretKey);
			Bundle params = new Bundle();
			params.putString("appId", mAppId);
			params.putString("signedRequest", signedRequest);

			new AsyncRequest(mPaymentUrl + Payment.mCheckTransaction, Util.Method.get, params) {

				@Override
				protected void onPostExecute(String res) {
					Bundle data = Util.decodeSignedRequest(res, mSecretKey);

					// Only the string "false" counts as success; an unsigned or tampered response
					// decodes to an empty Bundle and is ignored.
					boolean noError = "false".equals(data.getString("error"));
					if (noError) {
						try {
							JSONArray ids = new JSONArray(data.getString("payload"));
							// The payload is a JSON array of ids, and each id starts its own
							// verify request, so n ids can lead to n onComplate calls.
							for (int i = 0; i < ids.length(); i++) {
								String transactionId = ids.getString(i);
								getTransactionInfo(transactionId);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}.execute();

		}

		@JavascriptInterface
		public void getTransactionInfo(String transactionId) {
			Bundle signedRequestParams = new Bundle();
			signedRequestParams.putString("transactionId", transactionId);
			signedRequestParams.putString("snid", mSnid);

			String signedRequest = Util.generateSignedRequest(signedRequestParams, mSecretKey);
			Bundle params = new Bundle();
			params.putString("appId", mAppId);
			params.putString("signedRequest", signedRequest);

			new AsyncRequest(mPaymentUrl + Payment.mVerify, Util.Method.get, params) {
				@Override
				protected void onPostExecute(String res) {
					Bundle data = Util.decodeSignedRequest(res, mSecretKey);
					boolean noError = "false".equals(data.getString("error"));
					if(noError) {
						// verify transaction
						Payment.verifyTransaction(mAppId, mSecretKey, mSnid, mPaymentUrl, res);
						// paymentCallback
						Bundle params = new Bundle();
						params.putString("callback_type", Payment.CallBackType_Checking);
						params.putString("payment_sig", res);
						
						// 通知支付結果
						if (mPaymentCallback != null) {
							// The caller receives the still-signed response as payment_sig and
							// must decode it itself.
							mPaymentCallback.onComplate(params);
						}

						// dismiss WebviewDialog
						dismiss();
					}

				}
			}.execute();
		}
	}
}
