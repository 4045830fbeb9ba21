/*
 * Broadcast receiver that, for the INSTALL_REFERRER action only, writes the intent's "referrer"
 * extra into private shared preferences. getInstallReferrer reads it back, and returns null until
 * a referrer has arrived. A later broadcast overwrites the earlier value.
 */
package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Keeps the install referrer that the market broadcasts after the install.
 */
public class TrackingReceiver extends BroadcastReceiver {
    private static final String PREFERENCE = "com.ralnevan.android.tracking";
    private static final String REFERRER_KEY = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
            // A missing extra gives null, and putString with null removes the key, so
            // getInstallReferrer returns null again.
            editor.putString(REFERRER_KEY, intent.getStringExtra(REFERRER_KEY));
            // commit writes synchronously, so the value is saved before onReceive returns.
            editor.commit();
        }
    }

    public static String getInstallReferrer(Context context) {
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(REFERRER_KEY, null);
    }
}
