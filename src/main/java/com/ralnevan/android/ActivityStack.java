package com.ralnevan.android;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The game's activities as the game pushes and pops them.
 */
public class ActivityStack {
    private static ActivityStack sInstance = null;

    private final ArrayList<Activity> mStack = new ArrayList<Activity>();

    public static synchronized ActivityStack getInstance() {
        if (sInstance == null) {
            sInstance = new ActivityStack();
        }
        return sInstance;
    }

    public synchronized void push(Activity activity) {
        mStack.add(activity);
    }

    /**
     * Pops the top only when it is the given activity.
     */
    public synchronized void popIfMe(Activity activity) {
        if (peek() == activity && activity != null) {
            mStack.remove(mStack.size() - 1);
        }
    }

    public synchronized Activity peek() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }
}
