/*
 * Shows a full-screen dialog that loads a signed web login page in a WebView and reports the
 * outcome to an AuthListener. setAuthInfo must run before show(), because it stores the
 * credentials in the shared AuthInfo singleton and builds the signed URL that onCreate loads. The
 * page signals progress by navigating to custom-scheme URLs, which AuthWebViewClient intercepts.
 * On success the page's data is pulled back through the EXPORT_HTML JavaScript bridge into
 * AuthJavaScriptInterface. That class decrypts the result with the stored secret key and posts the
 * listener call, toast and dismiss onto the handler created in onCreate.
 */
package kr.co.elnerix.sdk.auth;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.HashMap;

import kr.co.elnerix.sdk.auth.common.AuthInfo;
import kr.co.elnerix.sdk.common.BaseDialog;
import kr.co.elnerix.sdk.common.ElnerixSdkConstants;
import kr.co.elnerix.sdk.common.WebViewDialog;
import kr.co.elnerix.sdk.utils.CryptoUtils;
import kr.co.elnerix.sdk.utils.NLog;
import kr.co.elnerix.sdk.utils.StringUtils;
import kr.co.elnerix.sdk.utils.Utils;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 웹 인증 페이지를 통한 통합회원 로그인 다이얼로그
 */
public class AuthDialog extends BaseDialog {

	/** TAG */
	private static final String TAG = AuthDialog.class.getSimpleName();

	/** Auth Url */
	private static final String AUTH_URL = ElnerixSdkConstants.DEBUG ? "https://auth-debug.sdk.example/web.php?"
			: "https://auth.sdk.example/web.php?";

	/** Dialog Size */
	private static final ViewGroup.LayoutParams FILL_PARENT = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	/** Dialog Margin */
	private static final int DEFAULT_MARGIN = 0;

	/** Auth JavaScript Interface */
	private static final String JS_INTERFACE_EXPORT_HTML = "EXPORT_HTML";

	/** Service Sequence */
	private static final String SERVICE_SEQ = "nServiceSeq=";
	/** Service Code */
	private static final String SERVICE_CODE = "&szServiceCode=";
	/** TimeStamp */
	private static final String TIME_STAMP = "&nTimeStamp=";
	/** Method Type */
	private static final String METHOD_TYPE = "&szMethodType=web";
	/** Method Name */
	private static final String METHOD_NAME = "&szMethodName=";
	/** Method Version */
	private static final String METHOD_VERSION = "&szMethodVer=";
	/** Hash Value */
	private static final String HASH = "&hash=";

	/** WebView */
	private WebView mWebView;
	/** WebView Container */
	private LinearLayout mWebViewContainer;

	/** AuthListener */
	private AuthListener mAuthListener = null;

	/**
	 * Created in onCreate; bridge callbacks arrive off the UI thread and are posted here so
	 * listener calls, toasts and dismiss run on the thread that built the dialog.
	 */
	private Handler mHandler;

	/**
	 * Built by setAuthInfo and loaded in onCreate, so it stays null if show() is called before
	 * setAuthInfo.
	 */
	private String mUrl = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public AuthDialog(Context context) {
		super(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kr.co.elnerix.sdk.common.BaseDialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NLog.n(TAG, "DEBUG = " + ElnerixSdkConstants.DEBUG);

		// A no-argument Handler binds to the looper of the thread running onCreate, which is the
		// thread that shows the dialog.
		mHandler = new Handler();
		// Web View
		mWebView = new WebView(mContext);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new AuthWebViewClient());
		mWebView.setWebChromeClient(new AuthWebChromeClient());

		// JavaScript and the EXPORT_HTML bridge are both set up before loadUrl, so the page can
		// call showHTML from its first load.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new AuthJavaScriptInterface(), JS_INTERFACE_EXPORT_HTML);

		HashMap<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("Accept-Language", Utils.getLanguage());
		// The device language goes out as an Accept-Language header so the page can pick its
		// display language.
		mWebView.loadUrl(mUrl, extraHeaders);

		// Main Layout
		mWebViewContainer = new LinearLayout(mContext);
		mWebViewContainer.setLayoutParams(FILL_PARENT);
		mWebViewContainer.setBackgroundColor(Color.TRANSPARENT);
		mWebViewContainer.setGravity(Gravity.CENTER);
		mWebViewContainer.addView(mWebView);

		// Screen Orientation
		int orientation = mContext.getResources().getConfiguration().orientation;
		// This runs after the container exists, because setDialogSize sets the container's padding
		// as well as the WebView's layout.
		setDialogSize(orientation);

		setContentView(mWebViewContainer);
	}

	/**
	 * 다이얼로그 사이즈 설정
	 * 
	 * @param orientation
	 */
	private void setDialogSize(int orientation) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		// Device Size
		int lcdWidth = displaymetrics.widthPixels;
		int lcdHeight = displaymetrics.heightPixels;

		// Phones in portrait keep WRAP_CONTENT for both dimensions.
		int width = ViewGroup.LayoutParams.WRAP_CONTENT;
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;

		if (Utils.isTablet(mContext)) {
			// Tablets use a third of the longer screen side in either orientation; for example,
			// 1920x1200 gives a width of 640.
			width = (lcdWidth > lcdHeight ? lcdWidth / 3 : lcdHeight / 3);
			height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Phones in landscape use the shorter side as the width; for example, 1920x1080
				// gives 1080, so the page keeps a portrait-like width.
				width = (lcdWidth < lcdHeight ? lcdWidth : lcdHeight);
				height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		}

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		mWebView.setLayoutParams(layoutParams);

		mWebViewContainer.setPadding(DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN);
	}

	/**
	 * 인증 정보 설정
	 * 
	 * @param serviceSeq 서비스 시컨스
	 * @param serviceCode 서비스 코드
	 * @param secretKey 암호화 키
	 */
	public void setAuthInfo(String serviceSeq, String serviceCode, String secretKey) {
		// The values go into the shared singleton because the bridge later reads the secret key
		// back from it to decrypt the login result.
		AuthInfo authInfo = AuthInfo.getInstance();
		authInfo.setServiceSeq(serviceSeq);
		authInfo.setServiceCode(serviceCode);
		authInfo.setSecretKey(secretKey);

		StringBuffer sb = new StringBuffer();
		sb.append(SERVICE_SEQ + serviceSeq);
		sb.append(SERVICE_CODE + serviceCode);
		// The timestamp is in whole seconds, not milliseconds.
		sb.append(TIME_STAMP + (System.currentTimeMillis() / 1000));
		sb.append(METHOD_TYPE);
		sb.append(METHOD_NAME + "DEFAULT");
		sb.append(METHOD_VERSION + "20120908");

		// The signature is computed with secretKey over the query built so far, then appended as
		// the last parameter, so it covers every parameter before it.
		String hashString = CryptoUtils.getHMacMD5(secretKey, sb.toString());
		sb.append(HASH + hashString);
		mUrl = AUTH_URL + sb.toString();
		NLog.n(TAG, "URL = " + mUrl);
	}

	/**
	 * 인증 결과 리스너를 설정
	 * 
	 * @param l 리스너
	 */
	public void setOnAuthListener(AuthListener l) {
		mAuthListener = l;
	}

	/**
	 * AuthListener
	 */
	public interface AuthListener {
		/**
		 * if success call
		 * 
		 * @param userInfo
		 */
		public void onAuthResult(String userInfo);

		/**
		 * if guest login call
		 */
		public void onAuthGuest();

		/**
		 * if error call
		 * 
		 * @param errorCode
		 */
		public void onError(String errorCode);
	}

	/**
	 * AuthWebViewClient
	 */
	private class AuthWebViewClient extends BaseWebViewClient {
		/**
		 * Constructor
		 */
		private AuthWebViewClient() {
			super();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * kr.co.elnerix.sdk.common.BaseDialog.BaseWebViewClient#onReceivedError(android.webkit.WebView, int,
		 * java.lang.String, java.lang.String)
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			// Timeout and connect failures report NETWORK_CONNECT, and every other load error
			// reports UNKNOWN; the dialog is not dismissed here.
			switch (errorCode) {
			case WebViewClient.ERROR_TIMEOUT:
			case WebViewClient.ERROR_CONNECT:
				if (mAuthListener != null) {
					mAuthListener.onError(ElnerixSdkConstants.Error.NETWORK_CONNECT);
				}
				break;
			default:
				if (mAuthListener != null) {
					mAuthListener.onError(ElnerixSdkConstants.Error.UNKNOWN);
				}
				break;
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			NLog.n(TAG, "shouldOverrideUrlLoading = " + url);
			// The success URL carries no data, so JavaScript is injected that hands the page's
			// szSendMethod and szSendJson globals to showHTML on the bridge.
			if (TextUtils.equals(url, "nowcomsdk://success")) {
				// 인증 결과를 JavaScript 인터페이스로 전달
				mWebView.loadUrl("javascript:window.EXPORT_HTML.showHTML(szSendMethod, szSendJson);");
			} else if (TextUtils.equals(url, "nowcomsdk://guest")) {
				// A guest login notifies the listener, shows the success toast and closes the
				// dialog without reading any page data.
				if (mAuthListener != null) {
					mAuthListener.onAuthGuest();
				}
				showToast(StringUtils.Resources.LOGIN_SUCCESS);
				dismiss();

			} else if (url.indexOf("nowcomsdk://fullpage?url=") == 0) {
				String redirectUrl = url.replace("nowcomsdk://fullpage?url=", "");
				WebViewDialog webViewDialog = new WebViewDialog(mContext, redirectUrl);
				webViewDialog.show();
			} else if (TextUtils.equals(url, "nowcomsdk://close")) {
				// Closing from the page dismisses the dialog without calling the listener.
				dismiss();
			} else {
				// URLs with any other form are left to the base client's handling.
				return super.shouldOverrideUrlLoading(view, url);
			}
			// Returning true stops the WebView from trying to load the custom-scheme URLs handled
			// above.
			return true;
		}
	}

	/**
	 * AuthWebChromeClient
	 */
	private class AuthWebChromeClient extends BaseWebChromeClient {
		/**
		 * Constructor
		 */
		private AuthWebChromeClient() {
			super();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * kr.co.elnerix.sdk.common.BaseDialog.BaseWebChromeClient#onJsAlert(android.webkit.WebView, java.lang.String,
		 * java.lang.String, android.webkit.JsResult)
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * kr.co.elnerix.sdk.common.BaseDialog.BaseWebChromeClient#onJsConfirm(android.webkit.WebView, java.lang.String,
		 * java.lang.String, android.webkit.JsResult)
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsTimeout() {
			return super.onJsTimeout();
		}
	}

	/**
	 * the inner Java Script
	 */
	private class AuthJavaScriptInterface {
		/**
		 * the function JS Call
		 * 
		 * @param method
		 * @param jsonString
		 */
		@JavascriptInterface
		public void showHTML(final String method, final String jsonString) {
			// Bridge methods are invoked on a background thread, not the UI thread.
			NLog.n(TAG, "AuthJavaScriptInterface = " + method + "\nJson = " + jsonString);
			// Only the LOGIN method is handled; any other method is ignored and the dialog stays
			// open.
			if (TextUtils.equals(method, "LOGIN")) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// JSON that is not an object makes the cast throw, and the catch below
							// then reports UNKNOWN.
							JSONObject jObject = (JSONObject) new JSONTokener(jsonString).nextValue();
							if (jObject != null) {
								String ret = jObject.optString("nRet");
								String subRet = jObject.optString("nSubRet");
								// optString returns "" for missing keys, so success requires nRet
								// exactly "1" and nSubRet exactly "0"; anything else reports
								// LOGIN.
								if (TextUtils.equals(ret, "1") && TextUtils.equals(subRet, "0")) {
									// 성공
									String dataString = jObject.getString("dataString");
									// The decryption key is the secret key stored by setAuthInfo,
									// so the singleton must still hold the same key.
									String decryptDataString = CryptoUtils.decryptAES(AuthInfo.getInstance()
											.getSecretKey(), dataString);

									NLog.n(TAG, "decryptDataString = " + decryptDataString);

									if (mAuthListener != null) {
										mAuthListener.onAuthResult(decryptDataString);
									}

									showToast(StringUtils.Resources.LOGIN_SUCCESS);
								} else {
									if (mAuthListener != null) {
										mAuthListener.onError(ElnerixSdkConstants.Error.LOGIN);
									}
									showToast(StringUtils.Resources.LOGIN_FAIL);
								}
							}
						} catch (Exception e) {
							// Any failure in parsing or decryption reports UNKNOWN, and the
							// finally block still dismisses the dialog.
							NLog.e(TAG, "[NLog][" + e + "]", e);
							if (mAuthListener != null) {
								mAuthListener.onError(ElnerixSdkConstants.Error.UNKNOWN);
							}
							showToast(StringUtils.Resources.LOGIN_FAIL);
						} finally {
							// always close current Dialog
							dismiss();
						}
					}
				});
			}
		}
	}
}
