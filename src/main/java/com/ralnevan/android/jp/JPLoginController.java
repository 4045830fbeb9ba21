/*
 * Drives a WebView-based login and OAuth token cycle and passes its results to native code through
 * JNIProxy. Requests are built as plain or OAuth-signed URLs and loaded into one JPLoginDialog:
 * the status check, login page, token fetch, token refresh and logout. The handle*Response methods
 * parse returned URLs into Bundles and dispatch on their keys. Shared state is mCredentials
 * (consumer info plus the current token pair), mLoginStatus, which gates resume-time refreshes,
 * and a Timer that refetches the token at three quarters of its lifetime. Signed requests read
 * mCredentials when they are built, so its token is cleared first wherever a fresh one is wanted.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.Crypt;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.OAuth;
import com.ralnevan.android.utils.UrlUtils;
import com.ralnevan.android.utils.UserAgentConfig;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance owns a single login dialog, created against the activity that is current at
 * construction; every URL load goes through that dialog.
 */
public class JPLoginController extends LoginController {
	private static final String TAG = "JPLoginController";

	/**
	 * Intent extra key whose Bundle onResume only logs and then removes, so the same Intent is not
	 * acted on twice.
	 */
	static final String EXTRA_KEY = "RALNEVAN_API_CALL";
	
	private JPLoginDialog mLoginDialog;

	/**
	 * Consumer key and secret plus the current token pair; the token fields are reset to empty
	 * strings whenever a new token is requested.
	 */
	private Credentials mCredentials;

	/**
	 * Set by parseFeedbacks when a feedback asks for a push-token update; consumed by the next
	 * setAuthToken call that finds a registration id.
	 */
	private boolean mIsPendingUpdateToken;

	/**
	 * Progress of the current login flow; updateAccessToken proceeds only at CALLBACK_RECEIVED or
	 * later.
	 */
	private LoginSequence mLoginStatus;
	
	public JPLoginController() throws SDKException {
		MLog.v(TAG, "constructor of JPLoginController called");
		// The dialog is bound to whatever activity ActivityStorage holds at this moment.
		mLoginDialog = new JPLoginDialog(ActivityStorage.getInstance().getCurrent());
		// Touches outside the dialog do not cancel the login page.
		mLoginDialog.setCanceledOnTouchOutside(false);
		mCredentials = new Credentials();
		mIsPendingUpdateToken = false;
		mLoginStatus = LoginSequence.NOT_IN_SEQUENCE;
	}

	@Override
	public void setConsumerInfo(String consumerKey, String consumerSecret) {
		MLog.v(TAG, "on setConsumerInfo(" + consumerKey + ")");
		mCredentials.setConsumerKey(consumerKey);
		mCredentials.setConsumerSecret(consumerSecret);
	}
	
	private void clearAuthToken() {
		MLog.d(TAG, "on clearAuthToken()");
		mCredentials.setToken("");
		mCredentials.setTokenSecret("");
	}
	
	@Override
	public void setAuthToken(String token, String tokenSecret, int expiresIn) {
		MLog.d(TAG, "on setAuthToken(" + token + ")");
		mCredentials.setToken(token);
		mCredentials.setTokenSecret(tokenSecret);
		
		// The pending push-token update is sent only after the new token pair is stored, and then
		// the refresh timer is restarted from expiresIn.
		_updateRemoteNotificationToken();
		
		kickTokenUpdater(expiresIn);
	}

	/**
	 * Starts the launch-time check. It clears stale tokens, refreshes the SDK cookies, marks the
	 * sequence STARTED and loads a signed _sdk_chk_and_auth request with all four load options
	 * off.
	 */
	@Override
	public void checkLoginStatus() throws SDKException {
        MLog.v(TAG, "checking login status");
        
		// clear outdated tokens
		clearAuthToken();
        
		//set sdk cookies
		setSDKCookies();

		// sends OAuth-less access request
		mLoginStatus = LoginSequence.STARTED;
		
		// Both values stay empty if encoding fails; Java always supports UTF-8, so the catch
		// branch is not reached in practice.
		String sdkType = "";	//fail safe
		String pkg_name = "";	//fail safe
		
		try {
			UserAgentConfig userAgentConfig = new UserAgentConfig();			
			sdkType = URLEncoder.encode(userAgentConfig.getTarget() + "-android", "UTF-8");
			pkg_name = URLEncoder.encode(ActivityStorage.getInstance().getCurrent().getComponentName().getPackageName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			//do nothing
		}

		String bundleIdentifier = Platform.getInstance().getCanonicalizedBundleIdentifier();

		// sends security token access request
		String method = "GET";
		String url = ServerConfig.getInstance().getSslWebUrl() + "/_sdk_chk_and_auth";
		OAuth oauth = new OAuth();
		TreeMap<String, String> xoauthParams = createOAuthParams(State.ON_LAUNCH);
		// KR builds also send the package name and three device identifiers; other builds send
		// only the common keys below.
		if (Platform.isKR()) {
			// package name
			xoauthParams.put("package_name", pkg_name);
			//device info
			String device_id = Platform.getInstance().getDeviceId();
			String android_id = Platform.getInstance().getAndroidId();
			String mac_address = Platform.getInstance().getMacAddress();
			xoauthParams.put("device_id", device_id);
			xoauthParams.put("android_id", android_id);
			xoauthParams.put("mac_address", mac_address);
		}
		
		// These keys repeat values that setSDKCookies also writes as cookies, here inside the
		// signed parameters.
		xoauthParams.put("SP_SDK_BUNDLE_IDENTIFIER", pkg_name);
		xoauthParams.put("SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER", bundleIdentifier);
		xoauthParams.put("SP_SDK_TYPE", sdkType);
		
		// The token was cleared above, so the token fields are empty strings when this request is
		// signed.
		oauth.setCredentials(mCredentials);
		oauth.completeRequest(method, url, xoauthParams);
		// The base URL has no query of its own, so the signed parameter string is appended after a
		// single '?'.
		url = url + "?" + oauth.getQueryStrings();
		
		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = false;
		option.showProgress = false;
		option.checkTimeout = false;
		option.waitingForNgCommand = false;		
		loadUrl(url, option);
	}

	/**
	 * Requests a new token pair from _sdk_auth, signed with a cleared token and a fixed
	 * oauth_callback. It is called after login with ON_LOGIN and from the refresh timer with
	 * DEFAULT; both states send empty on_launch and on_resume values.
	 */
	public void getAccessToken(State state) throws SDKException {
		// clear outdated tokens
		
		MLog.d(TAG, "getting access token");
		clearAuthToken();
		
		String pkg_name = "";	//fail safe
		
		try {
			pkg_name = URLEncoder.encode(ActivityStorage.getInstance().getCurrent().getComponentName().getPackageName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			//do nothing
		}
		
		//set sdk cookies
		setSDKCookies();

		String method = "GET";
		String url = ServerConfig.getInstance().getSslWebUrl() + "/_sdk_auth";
		OAuth oauth = new OAuth();
		TreeMap<String, String> xoauthParams = createOAuthParams(state);
		if (Platform.isKR()) {
			xoauthParams.put("package_name", pkg_name);
		}
		
		xoauthParams.put("oauth_callback", "ngcore:///oauth_callback");
		oauth.setCredentials(mCredentials);
		oauth.completeRequest(method, url, xoauthParams);
		url = url + "?" + oauth.getQueryStrings();
		
		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = false;
		option.showProgress = false;
		option.checkTimeout= false;
		option.waitingForNgCommand = false;		
		loadUrl(url, option);
	}

	/**
	 * Refreshes via _sdk_chk2 without clearing the current token, so the request is signed with
	 * that token. It is skipped while mLoginStatus is NOT_IN_SEQUENCE or STARTED; the ordinal test
	 * depends on the declaration order of LoginSequence.
	 */
	public void updateAccessToken(State state) throws SDKException {
		if (mLoginStatus.ordinal() < LoginSequence.CALLBACK_RECEIVED.ordinal()) {
			MLog.d(TAG, "skip updateAccessToken(_sdk_chk2).");
			return;
		}
		else {
			MLog.d(TAG, "getting access token");
			//set sdk cookies
			setSDKCookies();
	
			String method = "GET";
			String url = ServerConfig.getInstance().getSslWebUrl() + "/_sdk_chk2";
			OAuth oauth = new OAuth();
			TreeMap<String, String> xoauthParams = createOAuthParams(state);
			oauth.setCredentials(mCredentials);
			oauth.completeRequest(method, url, xoauthParams);
			url = url + "?" + oauth.getQueryStrings();
			
			LoadUrlOption option = new LoadUrlOption();
			option.showWebView = false;
			option.showProgress = false;
			option.checkTimeout = false;
			option.waitingForNgCommand = false;		
			loadUrl(url, option);
		}
	}	
	
	/**
	 * Only ON_LAUNCH and ON_RESUME change a request; the other values produce identical
	 * parameters.
	 */
	private enum State { DEFAULT, ON_LOGIN, ON_LAUNCH, ON_RESUME, ON_INIT };

	/**
	 * Example: ON_RESUME gives {game_id=<app id>, on_launch=, on_resume=1}. The TreeMap keeps the
	 * keys in sorted order, and callers add their own keys afterwards.
	 */
	private TreeMap<String, String> createOAuthParams(State state) {
		TreeMap<String, String> xoauthParams = new TreeMap<String, String>();
		xoauthParams.put("on_launch", state == State.ON_LAUNCH ? "1" : "");
		xoauthParams.put("on_resume", state == State.ON_RESUME ? "1" : "");
		xoauthParams.put("game_id", Platform.getInstance().getAppId());
		return xoauthParams;
	}
	
	/**
	 * Writes the SDK identity cookies for the web URL, scoped through the leading dot to the web
	 * host and its subdomains; each call overwrites cookies of the same name. If ServerConfig
	 * throws, it logs the error and sets no cookie at all.
	 */
	@Override
	public void setSDKCookies() {
		// Only the SHA-1 hex digest of the device id goes into the cookie, never the raw id.
		String hashDeviceId = Crypt.sha1Hex(Platform.getInstance().getDeviceId());
		String appId = Platform.getInstance().getAppId();
		int versionCode = Platform.getInstance().getAppVersion();

		String webUrl;
		String cookieDomain;
		try {
			webUrl = ServerConfig.getInstance().getWebUrl() + "/";
			cookieDomain = "." + ServerConfig.getInstance().getWebHost();
		} catch (SDKException e) {
			// shouldn't get here.
			MLog.e(TAG, "ServerConfig is not initialized:", e);
			return;
		}
		UserAgentConfig userAgentConfig = new UserAgentConfig();
		String bundleIdentifier = Platform.getInstance().getCanonicalizedBundleIdentifier();

		CookieManager cookieManager = CookieManager.getInstance();
		//save device_id to the cookie store. this cookie will be handed to the Ralnevan service over HTTP.
		cookieManager.setCookie(webUrl, "SP_SDK_DEVICE_ID=" + hashDeviceId + ";domain=" + cookieDomain);
		//save other minimum parameters. this cookie will be handed to the Ralnevan service over HTTP.
		cookieManager.setCookie(webUrl, "SP_SDK_TYPE=" + userAgentConfig.getTarget() + "-android;domain=" + cookieDomain);
		cookieManager.setCookie(webUrl, "SP_SDK_VERSION=" + Ralnevan.getSdkVersion() + ";domain=" + cookieDomain);
		cookieManager.setCookie(webUrl, "SP_SDK_GAME_ID=" + appId + ";domain=" + cookieDomain);
		// The package name is stored under three cookie names, once with an android: prefix.
		String package_id = ActivityStorage.getInstance().getCurrent().getComponentName().getPackageName();
		cookieManager.setCookie(webUrl, "SP_SDK_ANDROID_PACKAGE=" + package_id + ";domain=" + cookieDomain);
		cookieManager.setCookie(webUrl, "SP_SDK_BUNDLE_IDENTIFIER=" + package_id + ";domain=" + cookieDomain);
		cookieManager.setCookie(webUrl, "SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER="
				+ bundleIdentifier + ";domain=" + cookieDomain);
		cookieManager.setCookie(webUrl, "SP_SDK_APP_IDENTIFIER=android:"
				+ package_id + ";domain=" + cookieDomain);
		cookieManager.setCookie(webUrl, "SP_SDK_A_ID=android_id;domain=" + cookieDomain);
		cookieManager.setCookie(webUrl, "SP_SDK_VERSION_CODE=" + versionCode
				+ ";domain=" + cookieDomain);

		// install referrer
		String installReferrer = TrackingReceiver.getInstallReferrer(ActivityStorage.getInstance().getCurrent());
		// The referrer cookie is written only when a referrer was recorded; otherwise an earlier
		// one is left untouched.
		if (installReferrer != null) {
			cookieManager.setCookie(webUrl, "SP_SDK_INSTALL_REFERRER=" + installReferrer + ";domain=" + cookieDomain);
		}

		MLog.v(TAG, webUrl + "'s cookies:" + cookieManager.getCookie(webUrl));
	}
	
	/**
	 * Closes any open dialog first and refreshes the cookies so the login page receives them. It
	 * then shows /_lg with progress; JP builds add sso=begin. mLoginStatus is not changed here.
	 */
	@Override
	public synchronized void showLoginDialog() throws SDKException  {
		if( (mLoginDialog != null) && (mLoginDialog.isShowing()) ){
			mLoginDialog.dismiss();
		}
		//set sdk cookies
		setSDKCookies();
		String loginUrl = ServerConfig.getInstance().getSslWebUrl() + "/_lg";
		if (Platform.isJP()) {
			loginUrl += "?sso=begin";
		}
		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = true;
		option.showProgress = true;
		option.checkTimeout = false;
		option.waitingForNgCommand = false;
		loadUrl(loginUrl, option);
	}

	/**
	 * Does nothing when no dialog is showing; it is synchronized like showLoginDialog, so a close
	 * and an open do not interleave.
	 */
	public synchronized void dismissLoginDialog() {
		if( (mLoginDialog != null) && (mLoginDialog.isShowing()) ) {
			mLoginDialog.dismiss();
		}
	}
	
	/**
	 * Tells native code that a login is needed; the native reply and any exception are only
	 * logged.
	 */
	public void onLoginRequired() {
		try {
			JSONObject json = new JSONObject();
			json.put("method", JNIProxy.JPLoginFunctions.ON_LOGIN_REQUIRED.ordinal());
			String ret = JNIProxy.callNativeJPLogin(json.toString());
			MLog.v(TAG, "onLoginRequired returns " + ret);
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}
	
	/**
	 * Completion callback for push-token updates; both outcomes are only logged.
	 */
	public class OnUpdateRemoteNotificationTokenComplete {
		private static final String TAG = "RemoteNotificationOnUpdateTokenComplete";	
		
		public void onSuccess() {
			MLog.v(TAG, "Updated remote notification token.");
		}
		
		public void onError(com.ralnevan.android.Error error) {
			MLog.e(TAG, error.toString());
		}
	}	
	
	/**
	 * Registers onComplete in CallbackRegistry and sends its index as request_id, together with
	 * the token JSON, through the social API bridge.
	 */
	private static void _updateToken(JPRemoteNotificationToken token, OnUpdateRemoteNotificationTokenComplete onComplete) {
		int index = CallbackRegistry.getInstance().push(onComplete);

		try {
			JSONObject json = new JSONObject();
			json.put("request_id", Integer.toString(index));
			json.put("namespace", "Social.Common.RemoteNotification");
			json.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_UPDATE_TOKEN.ordinal());
			json.put("token",  token.toJsonObject());
			MLog.v(TAG, "sending social api request:" + json.toString());
			JNIProxy.sendSocialAPIRequest(json.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}	
	
	/**
	 * Sends the push token only when a registration id exists and a feedback asked for it. The
	 * flag is cleared after sending, so one feedback yields one request. The device id is hashed
	 * the same way as in setSDKCookies.
	 */
	private void _updateRemoteNotificationToken() {
		String registrationId = C2DMBaseReceiver.getRegistrationId();
		if (registrationId.length() > 0 && mIsPendingUpdateToken) {
			String hashDeviceId = Crypt.sha1Hex(Platform.getInstance().getDeviceId());
			JPRemoteNotificationToken token = new JPRemoteNotificationToken(registrationId, hashDeviceId, Platform.getInstance().getCanonicalizedBundleIdentifier());
			_updateToken(token, new OnUpdateRemoteNotificationTokenComplete());
			MLog.v(TAG, "Sending registration id to send to the server.");
			mIsPendingUpdateToken = false;
		} else {
			MLog.v(TAG, "registration_id length=" + registrationId.length() + " isPendingUpdateToken=" + mIsPendingUpdateToken);
		}
	}
	
	/**
	 * Closes the dialog, marks LOGIN_DONE and fetches a token with ON_LOGIN; a getAccessToken
	 * failure is only logged and leaves the status at LOGIN_DONE.
	 */
	@Override
	public void onLoginComplete(String userId) {
		dismissLoginDialog();
		mLoginStatus = LoginSequence.LOGIN_DONE;
		// login is complete at this point. now obtains the token.
		try {
			getAccessToken(State.ON_LOGIN);
		} catch (SDKException e) {
			MLog.e(TAG, "getAccessToken error:", e);
		}
	}
	
	/**
	 * Same steps as onLoginComplete; handleSessionResponse calls it on an already_login reply.
	 */
	public void onAlreadyLoggedIn(String userId) {
		dismissLoginDialog();
		mLoginStatus = LoginSequence.LOGIN_DONE;
		// login is complete at this point. now obtains the token.
		try {
			getAccessToken(State.ON_LOGIN);
		} catch (SDKException e) {
			MLog.e(TAG, "getAccessToken error:", e);
		}
	}
	
	/**
	 * Resets the sequence so resume-time refreshes are skipped, then reports the cancel to native
	 * code.
	 */
	@Override
	public void onLoginCancel() {
		mLoginStatus = LoginSequence.NOT_IN_SEQUENCE;
		try{
			JSONObject json = new JSONObject();
			json.put("method", JNIProxy.NativeFunctions.LOGIN_DIALOG_ON_CANCEL.ordinal());
			JNIProxy.callNative(json.toString());
		} catch (Exception e) {
			MLog.e(TAG,"json serialize error:", e);
		}
	}

	/**
	 * Does the same as onLoginCancel, with the error's JSON attached for native code.
	 */
	@Override
	public void onLoginError(com.ralnevan.android.Error error) {
		mLoginStatus = LoginSequence.NOT_IN_SEQUENCE;
		try{
			JSONObject json = new JSONObject();
			json.put("method", JNIProxy.NativeFunctions.LOGIN_DIALOG_ON_ERROR.ordinal());
			json.put("error",error.toJson());
			JNIProxy.callNative(json.toString());
		} catch (Exception e) {
			MLog.e(TAG,"json serialize error:", e);
		}		
	}

	/**
	 * credentialsJson is put as a string value, so native code receives it escaped inside the
	 * outer JSON rather than as a nested object; parseAppInfo and parseAllowedHosts forward their
	 * input the same way.
	 */
	public void parseCredentialsInfo(String credentialsJson) {
		try {
			JSONObject json = new JSONObject();
			json.put("method", JNIProxy.JPLoginFunctions.PARSE_CREDENTIALS_INFO.ordinal());
			json.put("credentials_info", credentialsJson);
			JNIProxy.callNativeJPLogin(json.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}		
	}
	
	public void parseAppInfo(String appInfoJson) {
		try {
			JSONObject json = new JSONObject();
			json.put("method", JNIProxy.JPLoginFunctions.PARSE_APP_INFO.ordinal());
			json.put("app_info", appInfoJson);
			String ret = JNIProxy.callNativeJPLogin(json.toString());
			MLog.v(TAG, "parseAppInfo returns " + ret);
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}
	
	/**
	 * Sets mIsPendingUpdateToken if any entry has type remote_notification_token_update; this
	 * method never clears the flag. A malformed array or a non-object entry is logged and ends the
	 * scan, so later entries are not checked.
	 */
	private void parseFeedbacks(String feedbacks) {
		try {
			JSONArray jsonArray = new JSONArray(feedbacks);
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject entry = (JSONObject) jsonArray.get(i);
				if (entry.has("type") && entry.getString("type").equals("remote_notification_token_update")) {
					mIsPendingUpdateToken = true;
				}
			}
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}	

	public void parseAllowedHosts(String allowedHosts) {
		try {
			JSONObject json = new JSONObject();
			json.put("method", JNIProxy.JPLoginFunctions.PARSE_ALLOWED_HOSTS.ordinal());
			json.put("allowed_hosts", allowedHosts);
			String ret = JNIProxy.callNativeJPLogin(json.toString());
			MLog.v(TAG, "parseAllowedHosts returns " + ret);
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}		
	}
	
	/**
	 * Asks native code whether the host is allowed. Only an exact "true" reply yields true; any
	 * other reply, or any exception including a null reply, yields false.
	 */
	@Override
	public boolean isAllowedHost(String host) {
		boolean retval = false;
		try {
			JSONObject json = new JSONObject();
			json.put("method", JNIProxy.JPLoginFunctions.IS_ALLOWED_HOST.ordinal());
			json.put("host", host);
			String ret = JNIProxy.callNativeJPLogin(json.toString());
			MLog.v(TAG, "isAllowedHost returns " + ret);
			if (ret.equals("true")) {
				retval = true;
			} else {
				retval = false;
			}
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
		return retval;
	}
	
	/**
	 * Parses the returned URL and moves the sequence to CALLBACK_RECEIVED. It stores the user id,
	 * feedbacks and allowed hosts when present. It then acts on the first matching key in this
	 * order: no_reload, please_login, login_complete, credentialsInfo, already_login. A URL with
	 * none of these keys does nothing more.
	 */
	@Override
	public void handleSessionResponse(String url) throws SDKException {
		//parse url
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.v(TAG, "urlBundle=" + urlBundle);

		// The previous status is kept because no_reload is honoured only inside a running
		// sequence.
		LoginSequence prevLoginStatus = mLoginStatus;
		mLoginStatus = LoginSequence.CALLBACK_RECEIVED;

		String userId = urlBundle.getString("user_id");
		if (userId != null) {
			//tentative ID is null, so do not store that one.
			setUserId(userId);
		}

		String feedbacks = urlBundle.getString("feedbacks");
		if (feedbacks != null) {
			parseFeedbacks(feedbacks);			
		}

		String allowedHosts = urlBundle.getString("allowed_hosts");
		if (allowedHosts != null) {
			parseAllowedHosts(allowedHosts);			
		}

		// Example: after checkLoginStatus (STARTED), a reply with no_reload stops here; with
		// NOT_IN_SEQUENCE the same reply falls through to the later keys.
		if (prevLoginStatus != LoginSequence.NOT_IN_SEQUENCE && urlBundle.containsKey("no_reload")) {
			// nothing to do.
			MLog.v(TAG, "There is no_reload param.  Nothing to do.");
		} else if (urlBundle.containsKey("please_login")) {
			MLog.v(TAG, "please_login received");
			// With other_user the login page is reopened directly; otherwise native code decides
			// what to do through onLoginRequired.
			if (urlBundle.containsKey("other_user")) {
				String loginUrl = ServerConfig.getInstance().getSslWebUrl() + "/_lg";
				if (Platform.isJP()) {
					loginUrl += "?sso=begin";
				}
				LoadUrlOption option = new LoadUrlOption();
				option.showWebView = true;
				option.showProgress = true;
				option.checkTimeout = false;
				option.waitingForNgCommand = false;
				// caveat: should we set timeout here?
				loadUrl(loginUrl, option);
			} else {
				this.onLoginRequired();
			}
		} else if (urlBundle.containsKey("login_complete")) {
			MLog.v(TAG, "login_complete: user_id=[" + userId + "]");
			this.onLoginComplete(userId);
		} else if (urlBundle.containsKey("credentialsInfo")) {
			MLog.v(TAG, "updating credentials info...");
			String credentialsJson = urlBundle.getString("credentialsInfo");
			String appInfoJson = urlBundle.getString("appInfo");

			// clear outdated tokens
			this.mCredentials.setToken("");
			// Next, the refresh switch is turned off around parseCredentialsInfo, so any
			// kickTokenUpdater call made during that parse returns without scheduling a timer.
			this.mCredentials.setTokenSecret("");
			
			//temporarily disable tokenUpdater.
			patchToggleTokenUpdater(false);

			// now updates the current token.
			parseCredentialsInfo(credentialsJson);

			//re-enable tokenUpdater 
			patchToggleTokenUpdater(true);

			// appInfo is forwarded as is, even when the URL had no appInfo key.
			parseAppInfo(appInfoJson);

			this.dismissLoginDialog();

			// mCredentials was emptied at the start of this branch, so a non-empty token here
			// means it was set again during the native calls above. It is then reported with a
			// fixed 3600-second lifetime and empty app info.
			if (mCredentials.getToken().length() == 0) {
				MLog.e(TAG, "No valid credential tokens."); 
			} else {
				this.onTokenUpdated(mCredentials.getToken(), mCredentials.getTokenSecret(), 3600, "");				
			}
		} else if (urlBundle.containsKey("already_login")) {
			MLog.v(TAG, "already_login: user_id=[" + userId + "]");
			dismissLoginDialog();
			MLog.v(TAG, "already_login received");
			onAlreadyLoggedIn(userId);
		}
	}

	/**
	 * Closes the dialog, stores the user id if present and forwards the token pair, lifetime and
	 * app info to native code.
	 */
	@Override
	public void handleTokenUpdateResponse(String url) {
		this.dismissLoginDialog();
		// parse the url and un-persist those client info
		Bundle urlBundle = UrlUtils.parseUrl(url);
		final String userId = urlBundle.getString("user_id");
		if (userId != null) {
			//tentative ID is null, so do not store that one.
		    setUserId(userId);
		}
		String token = urlBundle.getString("oauth_token");
		String tokenSecret = urlBundle.getString("oauth_token_secret");

		// oauth_expires_in must be a decimal integer; otherwise parseInt throws
		// NumberFormatException, which escapes this method.
		int expiresIn = Integer.parseInt(urlBundle.getString("oauth_expires_in")); 
		String appInfo = urlBundle.getString("app_info");
		
		MLog.v(TAG, "at handleTokenUpdateResponse:" + "token" + token + ":" + "appInfo" + ":" + appInfo);
		onTokenUpdated(token, tokenSecret, expiresIn, appInfo);
	}

	/**
	 * SSO replies are processed exactly like session replies.
	 */
	@Override
	public void handleSsoLoginResponse(String url) throws SDKException {
		handleSessionResponse(url);
	}

	/**
	 * Only closes the dialog; mLoginStatus is left unchanged.
	 */
	@Override
	public void handleLoginCancelResponse(String url) throws SDKException {
		this.dismissLoginDialog();
	}

	/**
	 * Answers the page with can_launch(n). n is the 1-based position of the first listed package
	 * that can open the URL; with no list, n is 1 if any app can open it. Otherwise n is 0.
	 * Example: packages=a:b:c with only b installed gives can_launch(2). A URL without a url key
	 * gets no answer.
	 */
	@Override
	public void handleLaunchingResponse(String url) {
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "urlBundle=" + urlBundle);
		if(urlBundle.containsKey("url")) {
			String outUrl = urlBundle.getString("url");
			Uri uri = Uri.parse(outUrl);
			// スキームで分岐しない場合
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// queryIntentActivities with flags 0 lists every activity able to view the URI; only
			// their package names are compared below.
			List<ResolveInfo> installAppList = ActivityStorage.getInstance().getCurrent().getPackageManager().queryIntentActivities(intent, 0);
			MLog.d(TAG, "installAppList" + installAppList);
			List<String> packageNameList = new ArrayList<String>();
			for(ResolveInfo resolveInfo : installAppList){
				packageNameList.add(resolveInfo.activityInfo.packageName);
			}
			
			String[] packages = null;
			if(urlBundle.containsKey("packages")) {
				String pakagesString = urlBundle.getString("packages");
				if (pakagesString != null && pakagesString.length() > 0) {
					packages = pakagesString.split(":");					
				}
			}
			int canlaunch = 0;
			if (packages != null) {
				for (int i = 0; i < packages.length; i++) {
					MLog.d(TAG, "packageName=" + packages[i]);
					if (packageNameList.contains(packages[i])) {
						canlaunch = i + 1;
						break;
					}
				}
			} else {
				if (packageNameList.size() > 0) {
					// if no specific package is configured and there are installed app which is capable to handle the url, trigger the can_launch(1) to launch it. 
					canlaunch = 1;
				} else {
					canlaunch = 0;
				}				
			}
			
			// The script runs in the dialog with timeout checking on, unlike the other loads in
			// this class except logout.
			String script = "javascript:can_launch(" + canlaunch + ");";
			LoadUrlOption option = new LoadUrlOption();
			option.showWebView = true;
			option.showProgress = true;
			option.checkTimeout = true;
			option.waitingForNgCommand = false;
			loadUrl(script, option);
		}
	}

	/**
	 * Opens an outgoing URL in another app, or treats the app's own scheme as a finished login.
	 */
	@Override
	public void handleOutgoingResponse(String url) {
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "urlBundle=" + urlBundle);
		if(urlBundle.containsKey("url")) {
			Activity activity = ActivityStorage.getInstance().getCurrent();
			String outUrl = urlBundle.getString("url");
			Uri uri = Uri.parse(outUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			
			String appId = Platform.getInstance().getAppId();
			
			String ralnevanScheme;
			if (Platform.isKR()) {
				ralnevanScheme = "ralnevan-kr";
			} else {
				ralnevanScheme = "ralnevan-jp";
			}
			// A URL whose scheme is the base scheme, a hyphen and the app id is taken as a
			// completed login for the current user instead of being opened.
			if (intent.getScheme().equals(ralnevanScheme + "-" + appId)) {
				try {
					LoginController.getInstance().onLoginComplete(Platform.getInstance().getUserId());
				} catch (SDKException e) {
					e.printStackTrace();
				}
			} else {
				// For the bare base scheme, the package name, and on KR builds a fixed class name,
				// are appended as extra query parameters before the intent is rebuilt.
				if(intent.getScheme().equals(ralnevanScheme)) {
					String sso_url =  outUrl + "&packageName=" + activity.getPackageName();
					if (Platform.isKR()) {
						sso_url += "&className=jp.dena.ralnevan.android.RalnevanActivity";
					}
					uri = Uri.parse(sso_url);
					intent = new Intent(Intent.ACTION_VIEW, uri);
				}
				MLog.d(TAG, "handleNgcoreCommand out uri=" + uri);
				MLog.d(TAG, "handleNgcoreCommand out intent=" + intent);

				List<ResolveInfo> installAppList = activity.getPackageManager().queryIntentActivities(intent, 0);
				MLog.d(TAG, "installAppList" + installAppList);
				List<String> packageNameList = new ArrayList<String>();
				for(ResolveInfo resolveInfo : installAppList){
					packageNameList.add(resolveInfo.activityInfo.packageName);
					MLog.d(TAG, " packageNameList.add(" + resolveInfo.activityInfo.packageName);
				}
				
				String[] packages = null;
				if(urlBundle.containsKey("packages")) {
					String pakagesString = urlBundle.getString("packages");
					if (pakagesString != null && pakagesString.length() > 0) {
						packages = pakagesString.split(":");					
					}
				}
				// With a package list, the intent is pinned to the first listed installed handler.
				// Without a list, it is started only if some app can handle it, so nothing is
				// launched when no handler exists.
				if (packages != null) {
					for (int i = 0; i < packages.length; i++) {
						MLog.d(TAG, "startActivity packageName=" + packages[i]);
						if (packageNameList.contains(packages[i])) {
							MLog.d(TAG, "startActivity packageName found");
							intent.setPackage(packages[i]);
							activity.startActivity(intent);
							break;
						}
					}
				} else {
					if (packageNameList.size() > 0) {
						activity.startActivity(intent);
					}
				}
			}
		}
	}

	/**
	 * Platform's user id is updated even when the native call fails.
	 */
	private void setUserId(String userId) {
		try {
			JSONObject json = new JSONObject();
			json.put("method", JNIProxy.JPLoginFunctions.SET_USER_ID.ordinal());
			json.put("user_id", userId);
			String ret = JNIProxy.callNativeJPLogin(json.toString());
			MLog.v(TAG, "setUserId returns " + ret);
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
		Platform.getInstance().setUserId(userId);
	}
	
	/**
	 * Forwards the token pair, lifetime in seconds and app info to native code as one JSON call;
	 * failures are only logged.
	 */
	public void onTokenUpdated(String token, String tokenSecret, int expiresIn, String appInfo) {
		try {
			JSONObject json = new JSONObject();
			json.put("method", JNIProxy.JPLoginFunctions.ON_TOKEN_UPDATED.ordinal());
			json.put("token", token);
			json.put("token_secret", tokenSecret);
			json.put("expires_in", expiresIn);
			json.put("app_info", appInfo);
			String ret = JNIProxy.callNativeJPLogin(json.toString());
			MLog.v(TAG, "onTokenUpdated returns " + ret);
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}
	
	@Override
	public Credentials getCredentials() {
		return mCredentials;
	}

	/**
	 * Pauses the dialog and stops the refresh timer; onResume does not restart the timer directly.
	 */
	@Override
	public void onPause() {
		mLoginDialog.onPause();
		stopTokenUpdater();
	}
	
	/**
	 * Gate checked by kickTokenUpdater; handleSessionResponse turns it off only around
	 * parseCredentialsInfo.
	 */
	boolean mTokenUpdaterSwitch = true;
	
	private void patchToggleTokenUpdater(boolean toggle) {
		mTokenUpdaterSwitch = toggle;
	}
    
	// AccessToken updater timer.
	Handler mTokenUpdaterHandler = null;
	/**
	 * Both fields are null exactly when no refresh timer is running.
	 */
	Timer mTokenUpdateTimer = null;
    
	/**
	 * Replaces any running timer with one that calls getAccessToken(DEFAULT) at every interval,
	 * first after one interval. The Handler is bound to the calling thread's Looper, so that
	 * thread needs one; each tick is posted there rather than run on the Timer thread.
	 */
	private synchronized void kickTokenUpdater(int expiresIn) {
		if (! mTokenUpdaterSwitch) {
			MLog.w(TAG, "kickTokenUpdater() called, but this is disabled.");
			return;
		}
		
		// Stopping the old timer first keeps at most one timer alive.
		if (mTokenUpdateTimer != null) {
			// tokenUpdater is in action. Better stop it immediately.
			stopTokenUpdater();
		}
        mTokenUpdaterHandler = new Handler();
        mTokenUpdateTimer = new Timer(false);
        // Copied to a final local so the TimerTask captures this handler, not whatever the field
        // holds later.
        final Handler tokenUpdaterHandler = mTokenUpdaterHandler;
        
        // Example: expiresIn 3600 gives 3600*1000*0.75 = 2,700,000 ms, which is 45 minutes. The
        // product is int arithmetic, so expiresIn must stay at or below 2,147,483. Zero gives a
        // zero period, which Timer rejects with IllegalArgumentException.
        final long interval = (long) (expiresIn * 1000 * 0.75);
        mTokenUpdateTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        tokenUpdaterHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                	MLog.d(TAG, "The access token updating now...");
                                    getAccessToken(State.DEFAULT);
                                } catch (SDKException e) {
                                    // if the updating request has been failed, nothing to do.
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }, interval, interval
        );
    }
	
	/**
	 * Cancels and purges the timer and nulls both fields, which kickTokenUpdater reads as "not
	 * running"; a second call does nothing.
	 */
	private synchronized void stopTokenUpdater() {
		if (mTokenUpdateTimer != null) {
			MLog.d(TAG, "Stop tokenUpdater.");
			mTokenUpdateTimer.cancel();
			mTokenUpdateTimer.purge();
			mTokenUpdaterHandler = null;
			mTokenUpdateTimer = null;	
		}
	}

	/**
	 * Inflates the layout over the current content at full size. 2000 ms later, on this thread's
	 * Handler, it calls Platform.onSplashComplete whether or not hideSplashScreen has run.
	 */
	@Override
	public void showSplashScreen(int layoutXmlId) {
		MLog.v(TAG, "showing splash screen");
		Activity activity = ActivityStorage.getInstance().getCurrent();
		mSplashView = activity.getLayoutInflater().inflate(layoutXmlId, null);
		activity.addContentView(mSplashView,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		final int minimumTime = 2000;
		mSplashHandler = new Handler();
		mSplashHandler.postDelayed(new Runnable() {
			public void run() {
				Platform.getInstance().onSplashComplete();
			}
		}, minimumTime);
	}
	Handler mSplashHandler;
	View mSplashView = null;
	
	/**
	 * Makes the splash invisible but leaves it in the view hierarchy; does nothing if no splash
	 * was shown.
	 */
	@Override
	public void hideSplashScreen() {
		MLog.v(TAG, "hides splash screen");
		if (mSplashView != null) {
			mSplashView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Example: "a=1; b; c=x=y" gives {a=1, b=, c=x=y}, because the split limit of 2 keeps later
	 * '=' signs in the value. A null cookie string gives an empty map.
	 */
	private static HashMap<String, String> getUrlCookies(String url) {
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(url);
		
		HashMap<String, String> kvs = new HashMap<String, String>();

		if (cookies != null) {
			String[] pairs = cookies.split(";");
			for (String pair : pairs) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 1) {
					kvs.put(kv[0].trim(), "");
				}
				if (kv.length == 2) {
					kvs.put(kv[0].trim(), kv[1].trim());
				}
			}
		}
		return kvs;
	}
	
	/**
	 * Expires every cookie visible for the plain http web host by rewriting each name with a past
	 * expiry date and the same domain. It then asks CookieManager to drop expired cookies.
	 */
	private void eraseSdkCookie() {
		String webUrl;
		String cookieDomain;
		try {
			webUrl = "http://" + ServerConfig.getInstance().getWebHost() + "/";
			cookieDomain = "." + ServerConfig.getInstance().getWebHost();
		} catch (SDKException e) {
			MLog.e(TAG,"eraseSdkCookie error:", e);
			return;
		}

		CookieManager cookieManager = CookieManager.getInstance();
        MLog.d(TAG,"cookies pre:"+ cookieManager.getCookie(webUrl));

		// erases all cookies of the web host.
		HashMap<String, String> cookies = getUrlCookies(webUrl);
		Set<String> keys = cookies.keySet();
		for (String key : keys) {
			MLog.v(TAG, "removing:" + key);
			//removing
			cookieManager.setCookie(webUrl, key + "=null;"
					+ "expires=Thu, 01 Jan 1970 00:00:00 GMT;domain=" + cookieDomain);
		}
		cookieManager.removeExpiredCookie();
		MLog.d(TAG,"cookies post:"+ cookieManager.getCookie(webUrl));
	}	
	
	/**
	 * Loads the logout URL, drops the local session state and erases all host cookies. It then
	 * rewrites the SDK cookies so later requests still carry the device and app cookies. KR builds
	 * add a flag to the logout path.
	 */
	@Override
	public void logout() {
		String url;
		try {
			String api;
			if (Platform.isKR()) {
				api = "/_logout?daum_logout=1";
			} else {
				api = "/_logout";
			}
			url = ServerConfig.getInstance().getSslWebUrl() + api;
		} catch (SDKException e) {
			e.printStackTrace();			
			return;
		}
		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = false;
		option.showProgress = true;
		option.checkTimeout = true;
		option.waitingForNgCommand = false;
		loadUrl(url,option);
		
		deleteUserSession();
		
		eraseSdkCookie();
		
		setSDKCookies();
	}
	
	@Override
	public void onRestart() {
		mInRestartSequence = true;
	}
	
	boolean mInRestartSequence = false;
	
	/**
	 * Handles an SSO return token or the EXTRA_KEY bundle carried by the current activity's
	 * Intent, then falls back to a resume-time token refresh.
	 */
	@Override
	public void onResume() {
		Activity launchedActivity = ActivityStorage.getInstance().getCurrent();
		Intent intent = launchedActivity.getIntent();
		MLog.d(TAG, "onResume() intent=" + intent);
		MLog.d(TAG, "onResume() data=" + intent.getDataString());
		
		Bundle bundle = intent.getExtras();
		
		//for debug.
		MLog.d(TAG, "Invoking intent=" + intent.toString());
		MLog.d(TAG, "Intent data=" + intent.getDataString());
		MLog.d(TAG, "Intent extras=" + intent.getExtras());
		if (bundle != null) {
			for (String key : intent.getExtras().keySet()) {
				MLog.d(TAG, key + ":" + String.valueOf(intent.getExtras().get(key)));
			}
		}
		//for debug end.
		
		if (bundle != null) {
			MLog.d(TAG, "onResume() uri=" + bundle.getString("uri"));
			try {
				// A uri extra carries the SSO return; its token is read from the raw query.
				if (bundle.getString("uri") != null) {
					URI uri = new URI(bundle.getString("uri"));
					String queryString = uri.getRawQuery();
					String token = getQueryMap(queryString).get("token");
					//it should not be handled any further.
					intent.removeExtra("uri");
					// The extra was removed just above so resuming with the same Intent does not
					// replay the token; returning here skips updateAccessToken.
					loginBySsoToken(token);
					return;
				}
			} catch (Exception e) {
				// Any failure is logged, and onResume carries on to the normal refresh.
				MLog.e(TAG, "failed to get token", e);
			}
		}

		bundle = intent.getBundleExtra(EXTRA_KEY);
		if (bundle != null) {
			MLog.w(TAG, "NOT IMPLEMENTED YET!  onResume() bundle=" + bundle.toString());

			//it should not be handled any further.
			intent.removeExtra(EXTRA_KEY);
		}
		
		// updateAccessToken itself skips the request unless a server callback has been received.
		try {
			updateAccessToken(State.ON_RESUME);
		} catch (SDKException e) {
			MLog.w(TAG, "updateAccessToken() failed.", e);
		}
	}
	
	/**
	 * The token comes from a raw query, so it is inserted still percent-encoded, exactly as
	 * received; the page is shown with progress.
	 */
	private void loginBySsoToken(String token) {
		String url;
		try {
			url = ServerConfig.getInstance().getSslWebUrl() + "/_lg?sso=end&token=" + token;
		} catch (SDKException e) {
			e.printStackTrace();
			return;
		}

		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = true;
		option.showProgress = true;
		option.checkTimeout = false;
		option.waitingForNgCommand = false;
		loadUrl(url, option);
	}

	/**
	 * Splits a raw query on & and =; a parameter without = maps to an empty string, and anything
	 * after a second = is dropped. Example: "token=abc&x" gives {token=abc, x=}.
	 */
	private static Map<String, String> getQueryMap(String query)  {  
        String[] params = query.split("&");  
        Map<String, String> map = new HashMap<String, String>();  
        for (String param : params)  {  
            String name = param.split("=")[0];  
            String value = param.split("=").length > 1 ? param.split("=")[1] : "";  
            map.put(name, value);  
        }
		return map;  
    }  	
	
	/**
	 * Every request in this class is loaded into the one dialog created in the constructor.
	 */
	private void loadUrl(String url, final LoadUrlOption option) {
		MLog.d(TAG, "loading url:" + url);
		mLoginDialog.loadUrl(url, option);
	}
	
	/**
	 * Clears the token pair, stops refreshing, empties the user id in Platform and tells native
	 * code to delete its session; the consumer key and secret are kept.
	 */
	private void deleteUserSession() {
		//delete credentials(tokens)
		mCredentials.setToken("");
        mCredentials.setTokenSecret("");
        
        //stop token updater
        stopTokenUpdater();
        
        //delete userid
        Platform.getInstance().setUserId("");
		//call deleteUserSession in LoginAPI
		try{
			JSONObject json = new JSONObject();
			json.put("method",JNIProxy.JPLoginFunctions.DELETE_USER_SESSION.ordinal());	
			JNIProxy.callNativeJPLogin(json.toString());
		} catch (Exception e) {
			MLog.e(TAG,"json serialize error:", e);
		}		
	}

	/**
	 * Declaration order matters: updateAccessToken compares ordinals, so reordering changes which
	 * states allow a refresh.
	 */
	private enum LoginSequence {
		NOT_IN_SEQUENCE,
		STARTED,
		CALLBACK_RECEIVED,
		LOGIN_DONE
	}
}
