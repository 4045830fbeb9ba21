/*
 * When the device is online, posts the device id, model, OS version, game id and player id to the
 * device-upload endpoint with a background AsyncRequest. When it is offline, nothing is sent and
 * nothing is queued for later.
 */
package com.dorrara.android;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

/**
 * Uploads the device's details after a login.
 */
public class DataCollection {
	private Activity mActivity;
	private String mAppId;
	private String mPlayerId;

	public DataCollection(Activity activity, String appId, String playerId) {
		mActivity = activity;
		mAppId = appId;
		mPlayerId = playerId;
	}

	public void collection() {
		if (Util.isOnline(mActivity)) {
			Bundle params = new Bundle();
			params.putString("device_id", Util.getIMEI(mActivity));
			params.putString("model", Build.MODEL);
			params.putString("os_version", Build.VERSION.RELEASE);
			params.putString(Dorrara.KEY_GAME_ID, mAppId);
			params.putString(Dorrara.KEY_PLAYER_ID, mPlayerId);
			// execute returns at once, and no code here looks at the request's result.
			new AsyncRequest(Dorrara.getBaseUrl() + Dorrara.DEVICE_UPLOAD_URL, Util.Method.post, params).execute();
		}
	}
}
