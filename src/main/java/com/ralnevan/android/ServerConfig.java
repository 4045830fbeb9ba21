package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosts the SDK talks to, as the native core holds them.
 */
public class ServerConfig {
    private static final String TAG = "ServerConfig";

    private static ServerConfig sInstance = null;

    private String mWebHost;
    private String mIabApiUrl;

    public static synchronized ServerConfig getInstance() throws SDKException {
        // The check runs on every call, so even an existing instance is refused while the platform
        // is not ready.
        if (!Platform.getInstance().isReady()) {
            throw new SDKException("Platform is not initialized.");
        }
        if (sInstance == null) {
            sInstance = new ServerConfig();
            sInstance.refresh();
        }
        return sInstance;
    }

    /**
     * Reads the host config from the native core again.
     */
    public void refresh() {
        try {
            JSONObject args = new JSONObject();
            // The method is sent as the enum's ordinal, so reordering NativeFunctions changes
            // which core function is called.
            args.put("method", JNIProxy.NativeFunctions.GET_HOST_CONFIG.ordinal());
            JSONObject config = new JSONObject(JNIProxy.callNative(args.toString()));
            mWebHost = config.getString("webHost");
            mIabApiUrl = config.getString("iabApiUrl");
        } catch (JSONException e) {
            MLog.e(TAG, "host config error:", e);
        }
    }

    public Ralnevan.Region getRegion() {
        return Platform.getInstance().getRegion();
    }

    public String getWebHost() {
        return mWebHost;
    }

    public String getWebUrl() {
        return "http://" + mWebHost;
    }

    public String getSslWebUrl() {
        return "https://" + mWebHost;
    }

    public String getIabApiUrl() {
        return mIabApiUrl;
    }
}
