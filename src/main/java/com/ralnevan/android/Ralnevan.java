/*
 * Static entry point of an Android SDK that turns caller requests into JSON commands for a native
 * layer and forwards activity and lifecycle events to shared singletons. Each native command is a
 * JSONObject whose "method" is an ordinal of JNIProxy.NativeFunctions, serialized and passed to
 * JNIProxy.callNative, with serialization errors only logged. initialize reads an optional
 * development config from external storage, sets log levels from it, registers for C2DM push,
 * then, for JP or KR only, pushes the root activity, initializes Platform and sends the native
 * initialize request. The lifecycle callbacks keep a static paused flag in step with the root
 * activity.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Ralnevan {
    /**
     * Store codes used by the SDK; fromString and toString map between each constant and a short
     * lowercase code, so a constant survives a round trip through its string form.
     */
    public enum MarketCode {
        RALNEVAN,
        GOOGLE_ANDROID_MARKET,
        DAUM,
        DAUM_DENA,
        SK_TSTORE,
        SAMSUNG;
        
        /**
         * Trimmed and case-insensitive; null or blank input maps to RALNEVAN silently, unrecognized
         * input to RALNEVAN with a warning.
         */
        public static MarketCode fromString(String in) {
            MarketCode marketCode;
            if (in == null || in.trim().length() == 0) {
                marketCode = MarketCode.RALNEVAN;
            } else {
                // Lowercasing after trimming lets input such as " AMKT " match "amkt" and yield
                // GOOGLE_ANDROID_MARKET.
                String trimedIn = in.trim().toLowerCase();
                if (trimedIn.equals("amkt")) {
                    marketCode = MarketCode.GOOGLE_ANDROID_MARKET;
                } else if (trimedIn.equals("mbga")) {
                    // "mbga" is the code RALNEVAN writes in toString, so
                    // fromString(RALNEVAN.toString()) returns RALNEVAN.
                    marketCode = MarketCode.RALNEVAN;
                } else if (trimedIn.equals("daum")) {
                    marketCode = MarketCode.DAUM;
                } else if (trimedIn.equals("daum_dena")) {
                    marketCode = MarketCode.DAUM_DENA;
                } else if (trimedIn.equals("tstore")) {
                    marketCode = MarketCode.SK_TSTORE;
                } else if (trimedIn.equals("samsung")) {
                    marketCode = MarketCode.SAMSUNG;
                } else {
                    MLog.w(TAG, "unknown market code:" + in);
                    marketCode = MarketCode.RALNEVAN;
                }
            }
            return marketCode;
        }
        
        public String toString() {
            switch (this) {
	            case RALNEVAN:
	                return "mbga";
	            case GOOGLE_ANDROID_MARKET:
	                return "amkt";
	            case DAUM:
	                return "daum";
	            case DAUM_DENA:
	                return "daum_dena";
	            case SK_TSTORE:
	                return "tstore";
	            case SAMSUNG:
	                return "samsung";
	            // Every constant has its own case, so the default only keeps the switch total for
	            // the compiler.
	            default:
	            	return "mbga";
            }
        }
    }
    
    public enum Region {
        US,
        JP,
        CN,
        KR;
        
        /**
         * Matches the argument against each constant's declaration position (US 0, JP 1, CN 2, KR
         * 3); any other value, such as 7 or -1, logs an error and falls back to JP.
         */
        public static Region fromInt(int ordinal) {
            for (Region eachRec : Region.values()) {
                if(ordinal == eachRec.ordinal()) {
                    return eachRec;
                }
            }
            MLog.e(TAG, "unknown region:" + ordinal);
            return JP;
        }
        
        /**
         * Exact, case-sensitive match against the two-letter names, so "jp" is not recognized and
         * yields JP only through the error fallback.
         */
        public static Region fromString(String str) {
            for (Region eachRec : Region.values()) {
                if(str.equals(eachRec.toString())) {
                    return eachRec;
                }
            }
            MLog.e(TAG, "unknown region:" + str);
            return JP;
        }
        
        public String toString() {
            switch (this) {
                case US:
                    return "US";
                case JP:
                    return "JP";
                case CN:
                    return "CN";
                case KR:
                    return "KR";
                default:
                    MLog.e(TAG, "unknown region:" + this);
                    return "JP";
            }
        }
    }
    
    /**
     * Only SANDBOX and PRODUCTION have explicit meaning here; toInt and fromInt give the RESERVED
     * modes the integers 2 to 6, skipping UNKNOWN's position.
     */
    public enum ServerMode {
        SANDBOX,
        PRODUCTION,
        UNKNOWN,
        RESERVED0,
        RESERVED1,
        RESERVED2,
        RESERVED3,
        RESERVED4;
        
        // Reserved modes are numbered as if UNKNOWN were not in the list, hence the "- 1".
        public static ServerMode fromInt(int ordinal) {
            if (ordinal == SANDBOX.ordinal()) {
                return SANDBOX;
            } else if (ordinal == PRODUCTION.ordinal()) {
                return PRODUCTION;
            } else if (ordinal == RESERVED0.ordinal() - 1) {
                return RESERVED0;
            } else if (ordinal == RESERVED1.ordinal() - 1) {
                return RESERVED1;
            } else if (ordinal == RESERVED2.ordinal() - 1) {
                return RESERVED2;
            } else if (ordinal == RESERVED3.ordinal() - 1) {
                return RESERVED3;
            } else if (ordinal == RESERVED4.ordinal() - 1) {
                return RESERVED4;
            } else {
                MLog.w(TAG, "unknown server mode:" + Integer.toString(ordinal));
                return UNKNOWN;
            }
        }
        
        /**
         * Wire value sent as "server_mode" in the native initialize request; UNKNOWN has no number
         * and reaches the default, -1, which fromInt maps back to UNKNOWN.
         */
        public int toInt() {
            switch (this) {
            	case SANDBOX:
            		return 0;
            	case PRODUCTION:
            		return 1;
            	case RESERVED0:
            		return 2;
                case RESERVED1:
                    return 3;
                case RESERVED2:
                    return 4;
                case RESERVED3:
                    return 5;
                case RESERVED4:
                    return 6;
            	default:
            		return -1;
            }
        }
    }

    public interface OnLogoutComplete {
        public void onSuccess();
        public void onCancel();
    }
    
    public interface PlatformListener {
        public void onSplashComplete();
        public void onLoginComplete(String userId);
        public void onLoginCancel();
        public void onLoginError(Error error);
        public void onLoginRequired();
    }
    
    private static final String TAG = "Ralnevan";
    /**
     * Starts true so the root activity counts as paused until the first onResume or onRestart.
     */
    private static boolean _rootActivityPaused = true;

    public static MarketCode getMarketCode() {
        return Platform.getInstance().getMarketCode();
    }

    public static String getSdkVersion() {
        return Platform.getInstance().getSdkVersion();
    }

    /**
     * Username and password travel as plain fields of the JSON command; the outcome is not
     * returned here.
     */
    public static void loginWithUsernameAndPassword(String username, String password) {
        try {
            JSONObject args = new JSONObject();
            args.put("method", JNIProxy.NativeFunctions.LOGIN_WITH_USERNAME_AND_PASSWORD.ordinal());
            args.put("username", username);
            args.put("password", password);
            JNIProxy.callNative(args.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * The activity becomes both the top of the stack and the current activity used by
     * getCurrentActivity.
     */
    public static void pushActivity(Activity activity) {
        ActivityStack.getInstance().push(activity);
        ActivityStorage.getInstance().setCurrent(activity);
    }

    /**
     * popIfMe removes the top only when it is this activity; the current activity is then reset to
     * whatever is now on top of the stack.
     */
    public static void popActivity(Activity activity) {
        ActivityStack.getInstance().popIfMe(activity);
        ActivityStorage.getInstance().setCurrent(ActivityStack.getInstance().peek());
    }

    public static Context getCurrentActivity() {
        return ActivityStorage.getInstance().getCurrent();
    }

    public static void setCurrentActivity(Activity activity) {
        ActivityStorage.getInstance().setCurrent(activity);
    }

    public static void registerResources(int splashLayout, int closeButton, int coinBlue, int coinWhite) {
        Platform.getInstance().registerResources(splashLayout, closeButton, coinBlue, coinWhite);
    }

    /**
     * Only JP and KR complete initialization; other regions log an error after the
     * push-registration step and leave Platform uninitialized.
     */
    public static void initialize(Region region, ServerMode mode, String consumerKey, String consumerSecret, String appId, Activity rootActivity) {
        // Loaded first so setupLogLevel applies before the later log calls, and reused at the end
        // for the host config in RESERVED0 mode.
        JSONObject developmentConfig = loadDevelopmentConfig();
        setupLogLevel(developmentConfig);
        MLog.v(TAG, "developmentConfig:" + developmentConfig);

        String c2dmSenderId = "";
        Map<String, String> configs = Platform.loadKeyValueXml(rootActivity, "ralnevan_config.xml");
        // A c2dm_sender_id in ralnevan_config.xml wins; otherwise the id depends on region and mode,
        // and regions other than JP and KR keep the empty string.
        if (configs == null || !configs.containsKey("c2dm_sender_id")) {
            if (mode == ServerMode.SANDBOX) {
                if (region == Region.JP) {
                    c2dmSenderId = "jp-sandbox-sender@mail.example";
                } else if (region == Region.KR) {
                    c2dmSenderId = "kr-sandbox-sender@mail.example";
                }
            } else if (region == Region.JP) {
                c2dmSenderId = "jp-sender@mail.example";
            } else if (region == Region.KR) {
                c2dmSenderId = "kr-sender@mail.example";
            }
        } else {
            c2dmSenderId = configs.get("c2dm_sender_id");
        }
        
        PackageManager pm = rootActivity.getPackageManager();
        // Registration happens before the region check, so it runs even when initialization is then
        // refused.
        if (pm.checkPermission("com.google.android.c2dm.permission.RECEIVE", rootActivity.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
        	Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
            // The broadcast PendingIntent identifies this app to the registration service, which
            // is targeted by package name.
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(rootActivity, 0, new Intent(), 0));
            registrationIntent.putExtra("sender", c2dmSenderId);
            registrationIntent.setPackage("com.google.android.gsf");
            rootActivity.startService(registrationIntent);
        } else {
            MLog.w(TAG, "permission for remote notification is not configured.");
        }

        if (region == Region.JP || region == Region.KR) {
            // The root activity is pushed before Platform.initialize so it is already the current
            // activity during that call.
            pushActivity(rootActivity);
            Context applicationContext = rootActivity.getApplication().getApplicationContext();
            // CookieSyncManager is created on the application context, so it is not tied to the
            // root activity's lifetime.
            CookieSyncManager.createInstance(applicationContext);
            Platform.getInstance().initialize(rootActivity, appId, region);
            try {
                JSONObject args = new JSONObject();
                args.put("method", JNIProxy.NativeFunctions.REQUEST_INITIALIZE.ordinal());
                // The region is sent by ordinal, JP as 1 and KR as 3, while the server mode uses
                // toInt, so SANDBOX is 0 and RESERVED0 is 2.
                args.put("region", region.ordinal());
                args.put("server_mode", mode.toInt());
                args.put("consumer_key", consumerKey);
                args.put("consumer_secret", consumerSecret);
                args.put("app_id", appId);
                args.put("carrier", Platform.getInstance().getCarrier());
                JNIProxy.callNative(args.toString());
            } catch (Exception e) {
                MLog.e(TAG, "json serialize error:", e);
            }
            // Runs after the native initialize request so any development host config is sent once
            // the native side has been asked to initialize.
            loadHostConfigForDevelopment(region, mode, developmentConfig);
            return;
        }
        MLog.e(TAG, "Only Region.JP and KR available in this SDK version.");
    }

    /**
     * Passes one tick straight to the native layer; registerTick instead hands ticking to
     * Platform.
     */
    public static void tick() {
        JNIProxy.tick();
    }

    public static void registerTick() {
        Platform.getInstance().registerTick();
    }

    public static void addPlatformListener(PlatformListener listener) {
        Platform.getInstance().addPlatformListener(listener);
    }

    public static void removePlatformListener(PlatformListener listener) {
        Platform.getInstance().removePlatformListener(listener);
    }

    public static void checkLoginStatus() {
        try {
            JSONObject args = new JSONObject();
            args.put("method", JNIProxy.NativeFunctions.CHECK_LOGIN_STATUS.ordinal());
            JNIProxy.callNative(args.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    public static void showLoginDialog() {
        try {
            JSONObject args = new JSONObject();
            args.put("method", JNIProxy.NativeFunctions.SHOW_LOGIN_DIALOG.ordinal());
            JNIProxy.callNative(args.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * The id from CallbackRegistry.push is sent as a string in "request_id", tying the native
     * request to the listener registered for it.
     */
    public static void showLogoutDialog(OnLogoutComplete onLogoutComplete) {
        int requestId = CallbackRegistry.getInstance().push(onLogoutComplete);
        try {
            JSONObject args = new JSONObject();
            args.put("request_id", Integer.toString(requestId));
            args.put("method", JNIProxy.NativeFunctions.SHOW_LOGOUT_DIALOG.ordinal());
            JNIProxy.callNative(args.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * An SDKException from LoginController, such as one thrown when it is not ready, is printed
     * and swallowed.
     */
    public static void hideSplashScreen() {
        try {
            LoginController.getInstance().hideSplashScreen();
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }

    public static boolean isRootActivityPaused() {
        return _rootActivityPaused;
    }

    /**
     * Sets the paused flag before pausing Platform, the login controller and the web dialogs; a
     * failure getting either controller skips the rest after printing the trace.
     */
    public static void onPause() {
        _rootActivityPaused = true;
        Platform.getInstance().pause();
        try {
            LoginController.getInstance().onPause();
            WebDialogController.getInstance().onPause();
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }

    /**
     * onResume and onRestart clear the paused flag, while onPause and onStop set it.
     */
    public static void onResume() {
        _rootActivityPaused = false;
        Platform.getInstance().resume();
    }

    public static void onStop() {
        _rootActivityPaused = true;
        Platform.getInstance().stop();
    }

    public static void onRestart() {
        _rootActivityPaused = false;
        Platform.getInstance().restart();
    }

    public static boolean isInitialized() {
        return Platform.getInstance().isReady();
    }

    /**
     * Existence of this hidden file in external storage is enough to enable debug logging in
     * setupLogLevel; its contents are never read.
     */
    private static boolean checkExistDebugFile() {
        String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ralnevan.debug";
        return new File(filepath).exists();
    }

    /**
     * Returns null when the file is missing, cannot be read, or does not parse as JSON; otherwise
     * returns the parsed object.
     */
    public static JSONObject loadDevelopmentConfig() {
        JSONObject jsonobj = null;
        String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ralnevan.debug.internal.json";

        File file = new File(filepath);
        if (!file.exists()) {
            MLog.v(TAG, "internal config file not found");
        } else {
            BufferedReader bufferedReader = null;
            StringBuffer stringBuffer = new StringBuffer();
            try {
                bufferedReader = new BufferedReader(new FileReader(filepath));
                // readLine drops line terminators, so the lines are joined with no separator; JSON
                // spanning several lines still parses since newlines are only whitespace.
                while (bufferedReader.ready()) {
                    stringBuffer.append(bufferedReader.readLine());
                }
                // The reader is closed on the success path here and in each catch below.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        MLog.v(TAG, "file read error:", e);
                    }
                }
            } catch (FileNotFoundException e) {
                MLog.v(TAG, "file read error:", e);
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException closeError) {
                        MLog.v(TAG, "file read error:", closeError);
                    }
                }
            } catch (IOException e) {
                MLog.v(TAG, "file read error:", e);
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException closeError) {
                        MLog.v(TAG, "file read error:", closeError);
                    }
                }
            } catch (Throwable th) {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException closeError) {
                        MLog.v(TAG, "file read error:", closeError);
                    }
                }
                throw th;
            }
            // Runs after the read even if an IOException cut it short, so partial content is
            // parsed, and any that is not valid JSON is logged and leaves the result null.
            try {
                jsonobj = new JSONObject(stringBuffer.toString());
            } catch (JSONException je) {
                MLog.e(TAG, "json serialize error:", je);
            }
        }
        return jsonobj;
    }

    /**
     * Acts only in RESERVED0 mode with a config present; it reads config.regions.<region
     * name>.hostConfig, for example regions.JP.hostConfig, and sends it as a string to the native
     * layer.
     */
    private static void loadHostConfigForDevelopment(Region region, ServerMode mode, JSONObject config) {
        if (mode != ServerMode.RESERVED0) {
            MLog.v(TAG, "loadHostConfigForDevelopment skiped.  servermode is mismatch:" + mode);
        } else if (config == null) {
            MLog.v(TAG, "Internal development config not found.");
        } else {
            try {
                // Any missing key along the regions, region and hostConfig path throws
                // JSONException and abandons the whole step with a verbose log.
                JSONObject regions = config.getJSONObject("regions");
                JSONObject regionConfig = regions.getJSONObject(region.toString());
                JSONObject hostConfig = regionConfig.getJSONObject("hostConfig");

                JSONObject args = new JSONObject();
                args.put("method", JNIProxy.NativeFunctions.SET_HOST_CONFIG.ordinal());
                args.put("config", hostConfig.toString());
                JNIProxy.callNative(args.toString());
                try {
                	// Refresh comes after the native SET_HOST_CONFIG call so ServerConfig is
                	// reloaded after the host config is changed.
                	ServerConfig.getInstance().refresh();
				} catch (SDKException e) {
					MLog.e(TAG, "ServerConfig is not initialized.", e);
				}
            } catch (JSONException e) {
            	MLog.v(TAG, "loadHostConfigForDevelopment does not complete:", e);
            }
        }
    }

    /**
     * In a debug build a present config sets both flags, each defaulting to false; with no config,
     * debug logging turns on only if the .ralnevan.debug file exists. Otherwise only that file
     * counts, and verbose logging is never turned on.
     */
    private static void setupLogLevel(JSONObject developmentConfig) {
        boolean isDebug = false;
        try {
            JSONObject args = new JSONObject();
            args.put("method", JNIProxy.NativeFunctions.IS_DEBUG_BUILD.ordinal());
            // The native reply is a string; Boolean.valueOf yields true only for "true", ignoring
            // case, so any other reply or a failed call leaves debug mode off.
            String isDebugBuild = JNIProxy.callNative(args.toString());
            isDebug = Boolean.valueOf(isDebugBuild);
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
        if (isDebug) {
            if (developmentConfig == null) {
                if (checkExistDebugFile()) {
                    MLog.setDebugLogEnabled(true);
                    return;
                }
                return;
            }
            // optBoolean falls back to false for a missing or non-boolean key, so a config without
            // these keys turns both log levels off.
            MLog.setDebugLogEnabled(developmentConfig.optBoolean("DebugLogEnabled", false));
            MLog.setVerboseLogEnabled(developmentConfig.optBoolean("VerboseLogEnabled", false));
        } else if (checkExistDebugFile()) {
            MLog.setDebugLogEnabled(true);
        }
    }
}
