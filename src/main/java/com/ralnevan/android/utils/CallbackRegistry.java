package com.ralnevan.android.utils;

import java.util.HashMap;

/**
 * Keeps the callbacks of requests sent to the native core under the request id they travel with.
 */
public class CallbackRegistry {
    private static CallbackRegistry sInstance = null;

    private final HashMap<Integer, Object> mCallbacks = new HashMap<Integer, Object>();
    private int mNextIndex = 0;

    public static synchronized CallbackRegistry getInstance() {
        if (sInstance == null) {
            sInstance = new CallbackRegistry();
        }
        return sInstance;
    }

    public synchronized int push(Object callback) {
        int idx = mNextIndex++;
        mCallbacks.put(idx, callback);
        return idx;
    }

    public synchronized Object pop(String idx) {
        return mCallbacks.remove(Integer.valueOf(idx));
    }

    public synchronized Object get(String idx) {
        return mCallbacks.get(Integer.valueOf(idx));
    }
}
