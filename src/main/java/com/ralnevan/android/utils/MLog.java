/*
 * Wraps android.util.Log behind two static switches. Verbose and debug lines pass only while their
 * own switch is on, and info, warning and error lines always go through. The switches are
 * process-wide, so one setter call changes logging for every caller.
 */
package com.ralnevan.android.utils;

import android.util.Log;

/**
 * SDK log: verbose lines only while verbose logging is on, debug lines only while debug logging is
 * on; info, warnings and errors always.
 */
public class MLog {
    /**
     * Both switches start false, so debug and verbose lines are dropped until a setter turns them
     * on. The two are independent, so verbose output can be on while debug output is off.
     */
    private static boolean sDebugLogEnabled = false;
    private static boolean sVerboseLogEnabled = false;

    public static void setDebugLogEnabled(boolean enabled) {
        sDebugLogEnabled = enabled;
    }

    public static void setVerboseLogEnabled(boolean enabled) {
        sVerboseLogEnabled = enabled;
    }

    public static void v(String tag, String msg) {
        if (sVerboseLogEnabled) {
            Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (sVerboseLogEnabled) {
            Log.v(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (sDebugLogEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sDebugLogEnabled) {
            Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
