package kr.co.elnerix.sdk.utils;

import android.util.Log;

import kr.co.elnerix.sdk.common.ElnerixSdkConstants;

/**
 * SDK log: debug lines only while {@link ElnerixSdkConstants#DEBUG} is on, errors always.
 */
public class NLog {

    public static void n(String tag, String msg) {
        if (ElnerixSdkConstants.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
