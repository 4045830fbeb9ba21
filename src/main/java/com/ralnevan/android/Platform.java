/*
 * Process-wide singleton for the SDK's Java state: app context, app id, region, user id, the ready
 * flag, the game's resource ids, the platform listeners and a main-thread tick. LoginController
 * and ServerConfig refuse to create instances until initialize has set the ready flag.
 * registerTick starts a loop that calls JNIProxy.tick on the main looper; pause and stop drop the
 * pending tick, and resume and restart post it again only if it was registered. Each on* event
 * method passes the event to every listener in the order they were added.
 */
package com.ralnevan.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's state on the Java side: the app, its region and user, the game's resources, the
 * platform listeners and the tick of the native core.
 */
public class Platform {
    private static final String TAG = "Platform";
    private static final String SDK_VERSION = "1.0.0";
    /**
     * About 30 ticks a second: 1000 / 33 ≈ 30.3.
     */
    private static final long TICK_INTERVAL_MILLIS = 33;

    private static Platform sInstance = null;

    private Context mContext = null;
    private String mAppId = null;
    private Ralnevan.Region mRegion = null;
    /**
     * Starts empty rather than null, so callers get "" before any login sets it.
     */
    private String mUserId = "";
    private boolean mReady = false;

    /**
     * These ids stay 0 until registerResources; initialize shows the splash only for a nonzero id,
     * so resources must be registered before initialize.
     */
    private int mSplashLayoutId;
    private int mCloseButtonId;
    private int mCoinBlueId;
    private int mCoinWhiteId;

    /**
     * A copy-on-write list lets a listener add or remove listeners during a fan-out; the running
     * loop keeps iterating its snapshot without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Ralnevan.PlatformListener> mListeners = new CopyOnWriteArrayList<Ralnevan.PlatformListener>();

    private final Handler mTickHandler = new Handler(Looper.getMainLooper());
    private boolean mTickRegistered = false;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            JNIProxy.tick();
            // Re-posts itself after each run, so one post keeps the loop going until
            // removeCallbacks drops it.
            mTickHandler.postDelayed(this, TICK_INTERVAL_MILLIS);
        }
    };

    public static synchronized Platform getInstance() {
        if (sInstance == null) {
            sInstance = new Platform();
        }
        return sInstance;
    }

    public void initialize(Activity activity, String appId, Ralnevan.Region region) {
        // The application context is kept, not the activity, so this singleton does not hold on to
        // a finished activity.
        mContext = activity.getApplicationContext();
        mAppId = appId;
        mRegion = region;
        mReady = true;
        // If the splash cannot be shown because LoginController throws, the error is logged and
        // initialization still counts as done.
        if (mSplashLayoutId != 0) {
            try {
                LoginController.getInstance().showSplashScreen(mSplashLayoutId);
            } catch (SDKException e) {
                MLog.e(TAG, "cannot show the splash screen:", e);
            }
        }
    }

    public boolean isReady() {
        return mReady;
    }

    public void registerResources(int splashLayout, int closeButton, int coinBlue, int coinWhite) {
        mSplashLayoutId = splashLayout;
        mCloseButtonId = closeButton;
        mCoinBlueId = coinBlue;
        mCoinWhiteId = coinWhite;
    }

    public int getCloseButtonId() {
        return mCloseButtonId;
    }

    public int getCoinBlueId() {
        return mCoinBlueId;
    }

    public int getCoinWhiteId() {
        return mCoinWhiteId;
    }

    /**
     * Reads the asset again on each call; a missing asset passes null to fromString.
     */
    public Ralnevan.MarketCode getMarketCode() {
        Map<String, String> configs = loadKeyValueXml(mContext, "ralnevan_config.xml");
        return Ralnevan.MarketCode.fromString(configs == null ? null : configs.get("market_code"));
    }

    /**
     * Reads an asset in the key/value XML form of java.util.Properties; null when there is none.
     */
    public static Map<String, String> loadKeyValueXml(Context context, String name) {
        // The asset must be in the Properties XML form (an entries element with key attributes);
        // any other format fails to load.
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            Properties properties = new Properties();
            properties.loadFromXML(in);
            Map<String, String> map = new HashMap<String, String>();
            for (String key : properties.stringPropertyNames()) {
                map.put(key, properties.getProperty(key));
            }
            return map;
        } catch (IOException e) {
            // A missing asset and malformed XML both arrive as IOException, so either case returns
            // null instead of an empty map.
            MLog.v(TAG, name + " is not loaded:", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    MLog.v(TAG, "close error:", e);
                }
            }
        }
    }

    public Ralnevan.Region getRegion() {
        return mRegion;
    }

    public static boolean isJP() {
        return getInstance().mRegion == Ralnevan.Region.JP;
    }

    public static boolean isKR() {
        return getInstance().mRegion == Ralnevan.Region.KR;
    }

    public void registerTick() {
        mTickRegistered = true;
        startTick();
    }

    private void startTick() {
        // Removing first keeps at most one pending tick, so calling resume twice does not start a
        // second loop.
        mTickHandler.removeCallbacks(mTick);
        if (mTickRegistered) {
            mTickHandler.post(mTick);
        }
    }

    /**
     * Only drops the pending tick; mTickRegistered stays true so resume or restart start the loop
     * again.
     */
    public void pause() {
        mTickHandler.removeCallbacks(mTick);
    }

    public void stop() {
        pause();
    }

    /**
     * Before initialize, LoginController.getInstance throws, and that error is only logged; the
     * tick restart has already happened.
     */
    public void resume() {
        startTick();
        try {
            LoginController.getInstance().onResume();
        } catch (SDKException e) {
            MLog.e(TAG, "resume error:", e);
        }
    }

    public void restart() {
        startTick();
        try {
            LoginController.getInstance().onRestart();
        } catch (SDKException e) {
            MLog.e(TAG, "restart error:", e);
        }
    }

    public void addPlatformListener(Ralnevan.PlatformListener listener) {
        mListeners.add(listener);
    }

    public void removePlatformListener(Ralnevan.PlatformListener listener) {
        mListeners.remove(listener);
    }

    public void onSplashComplete() {
        for (Ralnevan.PlatformListener listener : mListeners) {
            listener.onSplashComplete();
        }
    }

    public void onLoginComplete(String userId) {
        for (Ralnevan.PlatformListener listener : mListeners) {
            listener.onLoginComplete(userId);
        }
    }

    public void onLoginCancel() {
        for (Ralnevan.PlatformListener listener : mListeners) {
            listener.onLoginCancel();
        }
    }

    public void onLoginError(Error error) {
        for (Ralnevan.PlatformListener listener : mListeners) {
            listener.onLoginError(error);
        }
    }

    public void onLoginRequired() {
        for (Ralnevan.PlatformListener listener : mListeners) {
            listener.onLoginRequired();
        }
    }

    /**
     * Needs initialize first, because mContext is null until then.
     */
    private boolean hasPermission(String permission) {
        return mContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The phone's device id, else the Android id.
     */
    public String getDeviceId() {
        String deviceId = null;
        // The phone id is read only with READ_PHONE_STATE; without it, or when it is null, the
        // Android id is used, and that falls back to "".
        if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            deviceId = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        return deviceId != null ? deviceId : getAndroidId();
    }

    public String getAndroidId() {
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : "";
    }

    public String getMacAddress() {
        String macAddress = null;
        if (hasPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
            // Read only with ACCESS_WIFI_STATE; without it, or when it is null, the result is "".
            macAddress = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        }
        return macAddress != null ? macAddress : "";
    }

    public String getCarrier() {
        return ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    /**
     * Returns 0 when the package info cannot be found.
     */
    public int getAppVersion() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            MLog.e(TAG, "package not found:", e);
            return 0;
        }
    }

    public String getCanonicalizedBundleIdentifier() {
        return mContext.getPackageName();
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }
}
