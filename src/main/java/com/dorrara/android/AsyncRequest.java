package com.dorrara.android;

import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Runs Util.openUrl off the UI thread; the response body (null on failure) reaches onPostExecute.
 */
public class AsyncRequest extends AsyncTask<Void, Void, String> {
	private static final String TAG = "AsyncRequest";

	private String mUrl;
	private Util.Method mMethod;
	private Bundle mParams;

	public AsyncRequest(String url, Util.Method method, Bundle params) {
		mUrl = url;
		mMethod = method;
		mParams = params;
	}

	@Override
	protected String doInBackground(Void... unused) {
		try {
			return Util.openUrl(mUrl, mMethod, mParams);
		} catch (Exception e) {
			Util.log(TAG, "request failed: " + mUrl + " " + e);
			return null;
		}
	}
}
