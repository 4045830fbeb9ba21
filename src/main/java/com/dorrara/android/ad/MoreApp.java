package com.dorrara.android.ad;

import android.app.Activity;
import android.os.Bundle;

import com.dorrara.android.MDialog;
import com.dorrara.android.Util;

/**
 * The promo page of the maker's other games, in the locale, in a dialog that its close control
 * closes.
 */
public class MoreApp {
	private MDialog mDialog;

	public MoreApp(Activity activity, String locale, String url) {
		Bundle params = new Bundle();
		params.putString("locale", locale);
		mDialog = new MDialog(activity, null, url + "?" + Util.encodeUrl(params), true, null);
	}

	public void show() {
		mDialog.show();
	}
}
