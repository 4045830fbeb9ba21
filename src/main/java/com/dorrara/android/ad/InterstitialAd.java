package com.dorrara.android.ad;

import android.app.Activity;
import android.os.Bundle;

import com.dorrara.android.MDialog;
import com.dorrara.android.Util;

/**
 * The game's full-screen ad page, in a dialog that its close control closes.
 */
public class InterstitialAd {
	private MDialog mDialog;

	public InterstitialAd(Activity activity, String url, String appId) {
		Bundle params = new Bundle();
		params.putString("game_id", appId);
		mDialog = new MDialog(activity, null, url + "?" + Util.encodeUrl(params), true, null);
	}

	public void show() {
		mDialog.show();
	}
}
