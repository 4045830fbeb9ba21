/*
 * Holds a device's push registration id, hashed device id and bundle identifier, and writes them
 * out as a JSON object.
 */
package com.ralnevan.android.jp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's C2DM registration as the server keeps it.
 */
public class JPRemoteNotificationToken {
    private String mRegistrationId;
    private String mHashedDeviceId;
    private String mBundleIdentifier;

    public JPRemoteNotificationToken(String registrationId, String hashedDeviceId, String bundleIdentifier) {
        mRegistrationId = registrationId;
        mHashedDeviceId = hashedDeviceId;
        mBundleIdentifier = bundleIdentifier;
    }

    /**
     * The keys are fixed camel-case names. A null field is left out, because JSONObject.put with a
     * null value removes the key.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("registrationId", mRegistrationId);
        json.put("hashedDeviceId", mHashedDeviceId);
        json.put("bundleIdentifier", mBundleIdentifier);
        return json;
    }
}
