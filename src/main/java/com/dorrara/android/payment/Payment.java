/*
 * Entry point for showing payment pages: it holds the app id, snid, secret key and locale, and
 * opens a WebViewDialog on the sandbox or production base URL with lang, snid and app parameters
 * in the query. Settings such as setIsSandBox and setLocale take effect only for dialogs opened
 * after they are called, because the URL and parameters are built when a dialog is shown. The
 * static verifyTransaction is shared with WebViewDialog, which calls it after a payment completes
 * so the server confirms the transaction.
 */
package com.dorrara.android.payment;

import android.app.Activity;
import android.os.Bundle;

import com.dorrara.android.AsyncRequest;
import com.dorrara.android.Util;

import java.util.Locale;

import org.json.JSONObject;

public class Payment {
	public interface Callback {
		void onComplate(Bundle values);

		void onCancel();

		void onError(String errorType, String errorCode);
	}
	
	private Activity mActivity;
	private String mAppId;
	private String mSnid;
	private String mSecretKey;
	private Locale mLocale;
	
	
	public static final String PAYMENT_URL_SANDBOX = "https://payment-test.dorrara.com/";
	public static final String PAYMENT_URL = "https://payment-m.dorrara.com/";
	
	
	/**
	 * Values for the "showcode" parameter; showPayDialog(cb) defaults to DIRECT_CHARGE.
	 */
	public static final  String DIRECT_CHARGE ="0";
    public static final String SHOW_CODE = "1";

	/**
	 * Paths appended to the base URL; WebViewDialog watches for mComplete as a substring of
	 * navigated URLs. These are static and not final, so reassigning one changes it for every
	 * dialog.
	 */
	public static String mCheckTransaction = "payment/transactionsList";    
	public static String mVerify = "payment/verify";
	public static String mComplete = "payment/complete";   
	
	/**
	 * Values of "callback_type" in onComplate: Normal for the completion URL, Checking for
	 * transactions recovered through the JavaScript bridge.
	 */
	public static String CallBackType_Normal = "0";
	public static String CallBackType_Checking = "1";
	 	
	boolean isSandbox = false;
	
	
	public Payment(Activity activity , String snid,  String appId , String secretKey) {
		mActivity = activity;
		mAppId = appId;
		mSnid = snid;
		mSecretKey = secretKey;
	}
	
	public Payment(Activity activity , String snid,  String appId , String secretKey , Locale lang) {
		mActivity = activity;
		mAppId = appId;
		mSnid = snid;
		mSecretKey = secretKey;
		mLocale = lang;
	}
	
	
	/**
	 * The default locale is stored on first use, so later changes to the system default are not
	 * picked up; lang is Locale.toString, e.g. "en_US".
	 */
	private Bundle getBaseParams() {
		Bundle params = new Bundle();
		if(mLocale == null) {
			mLocale = Locale.getDefault();
		}
		params.putString("lang", mLocale.toString());
		return params;
	}
	
	
	public void showPayDialog(Callback cb) {
		showPayDialog(DIRECT_CHARGE , cb);
	}
	
	public void showPayDialog(String showcode,Callback cb) {
		Bundle params = getBaseParams();
		
		params.putString("showcode", showcode);
		
		params.putString("snid", mSnid);
		params.putString("appUniqueName", mAppId);
		
		
		// The action is empty, so the dialog loads the base URL itself plus the query.
		WebViewDialog dialog = new WebViewDialog(mActivity, mAppId, mSnid, mSecretKey, getBaseUrl(),"", params, cb);
		dialog.show();
	}
	
	public void showEnterCodeDialog(Callback cb) {
		Bundle params = getBaseParams();
		
		params.putString("appid", mAppId);
		
		params.putString("snid", mSnid);
		
		
		// This page takes "appid" rather than the "appUniqueName" key used by showPayDialog.
		WebViewDialog dialog = new WebViewDialog(mActivity, mAppId, mSnid, mSecretKey, getBaseUrl(), "payment/entercode",params, cb);
		dialog.show();
	}
	
	/**
	 * 
	 * Default Locale.getdefaule()
	 * 
	 * @param locale
	 */
	public void setLocale(Locale locale) {
		mLocale = locale;
	}
	
	/**
	 *  sandbox
	 * 
	 * @param isSandBox
	 */
	public void setIsSandBox(boolean isSandBox) {
		isSandbox = isSandBox;
	}
	
	
	/**
	 * Runs only when the decoded signature carries error equal to the string "false"; a bad or
	 * tampered signature gives an empty Bundle, so nothing is sent.
	 */
	public static void verifyTransaction(String appId , String secretKey , String snid ,final String url , String sig) {
		Bundle payment_sig = Util.decodeSignedRequest(sig, secretKey);
		if("false".equals(payment_sig.getString("error"))) {
			String payload = payment_sig.getString("payload");
			try {
				JSONObject json = new JSONObject(payload);
				// optString returns "" when transactionId is missing, and that empty id is still
				// signed and sent.
				String transactionId = json.optString("transactionId");
				Bundle signedRequestParams = new Bundle();
				signedRequestParams.putString("transactionId", transactionId);
				signedRequestParams.putString("snid", snid);
				String signedRequest= Util.generateSignedRequest(signedRequestParams, secretKey);
						Bundle params = new Bundle();
						params.putString("transfer", "1");
						params.putString("appId", appId);
						params.putString("signedRequest", signedRequest);
						// The request runs asynchronously and its response is only logged, so this
						// method returns before the server answers and reports no result to the
						// caller.
						new AsyncRequest(url + mVerify, Util.Method.get , params){
							@Override
							protected void onPostExecute(String res) {
								Util.log("PaymentVerify", "actionVerify: " + res);
							}
						}.execute();
			} catch (Exception e) {
				// Any failure, including invalid payload JSON, is printed and swallowed.
				e.printStackTrace();
			}
			
		}
	}
	
	private String getBaseUrl() {
		return isSandbox? PAYMENT_URL_SANDBOX : PAYMENT_URL;
	}
	
}
