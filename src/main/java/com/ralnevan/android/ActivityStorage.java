/*
 * Process-wide single holder of one activity reference: setCurrent replaces it, and getCurrent
 * returns it, or null before any set. Only getInstance is synchronized.
 */
package com.ralnevan.android;

import android.app.Activity;

/**
 * The activity the SDK shows its dialogs on.
 */
public class ActivityStorage {
    private static ActivityStorage sInstance = null;

    private Activity mCurrent = null;

    public static synchronized ActivityStorage getInstance() {
        if (sInstance == null) {
            sInstance = new ActivityStorage();
        }
        return sInstance;
    }

    public void setCurrent(Activity activity) {
        mCurrent = activity;
    }

    public Activity getCurrent() {
        return mCurrent;
    }
}
