package com.ralnevan.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.utils.MLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Hands the market's signed purchase data to the IAB API. The data is kept until the server
 * accepts it, so a purchase is not lost when the app stops on the way.
 */
public class GoogleInAppBillingController {
    private static final String TAG = "GoogleInAppBillingController";
    private static final String PREFERENCE = "com.ralnevan.android.iab.orphaned";

    private static GoogleInAppBillingController sInstance = null;

    private Context mContext = null;

    public static synchronized GoogleInAppBillingController getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleInAppBillingController();
        }
        return sInstance;
    }

    /**
     * Keeps the signed data under its signature.
     */
    public void storeOrphanedData(String signedData, String signature, Context context) {
        mContext = context.getApplicationContext();
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
        editor.putString(signature, signedData);
        editor.commit();
    }

    /**
     * Posts the signed data to the IAB API off the UI thread; forgets the stored data once the server
     * answers 200.
     */
    public void purchaseStateChanged(final String signedData, final String signature) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(ServerConfig.getInstance().getIabApiUrl()).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    String body = "signed_data=" + URLEncoder.encode(signedData, "UTF-8")
                            + "&signature=" + URLEncoder.encode(signature, "UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    int status = conn.getResponseCode();
                    conn.disconnect();
                    if (status == HttpURLConnection.HTTP_OK) {
                        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
                        editor.remove(signature);
                        editor.commit();
                    } else {
                        MLog.w(TAG, "IAB API answered " + status + "; the purchase data stays stored.");
                    }
                } catch (Exception e) {
                    MLog.e(TAG, "IAB API request error:", e);
                }
            }
        }).start();
    }
}
