/*
 * Connects an Android app to a remote account service: it builds API and dialog URLs, opens web
 * dialogs for login, account settings and sharing, makes blocking HTTP requests and starts payment
 * and code-redeem dialogs. The session is held in instance fields: access token, expiry in epoch
 * milliseconds, player id, user type and sig. resumeSessionIfPossible loads these fields from one
 * private SharedPreferences file, saveSessionValue writes both the fields and that file, and
 * logout clears both. authorize, settings, feedDialog and appRequestsDialog store the caller's
 * listener in mDialogListener, and each dialog's inner listener forwards to it, so a second flow
 * started before the first ends takes over the first one's callbacks. payment and redeemCode first
 * run authorize and then settings until the session is valid and not a guest. The sandbox flags
 * are static, so every instance shares them.
 */
package com.dorrara.android;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dorrara.android.ad.InterstitialAd;
import com.dorrara.android.ad.MoreApp;
import com.dorrara.android.payment.Payment;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dorrara Adapter for Android
 * 
 */
public class Dorrara {
	private static final String TAG = "Dorrara";
	
	

	/**
	 * Paths relative to the base URL; getApiUrl puts the locale segment in front of them, so with
	 * locale "en_US" and sandbox off, AUTHORIZE_URL resolves to BASE_URL followed by
	 * "en_US/sns/login".
	 */
	static final String AUTHORIZE_URL        = "sns/login";	
	public static final String     BACKENDFEED_URL    = "sns/backendFeed";
	public static final String     FRIEND_URL         = "sns/friends";
	public static final String     PROFILE_URL        = "sns/me";
    static final String DIALOG_URL           = "sns/dialog";
    static final String DIALOG_ONLY_URL      = "sns/dialogOnly";
    static final String SETTINGS_URL         = "account/setting";
    static final String DEVICE_UPLOAD_URL    = "devices/upload";
    static final String REFRESH_TOKEN_URL    = "sns/refreshtoken";
    static final String ORDER_RECORD_URL     = "orders/record";
    public static final String     AD_BANNER_URL      = "ad/index";
    static final String     AD_INTERSITIAL_URL = "ad/lrec";
    
    /**
     * The same key names are used for request parameters, intent extras, result bundles and
     * SharedPreferences entries, so a result bundle can be written to preferences key for key.
     */
    static final String KEY_CLEAR_COOKIE  = "clear_cookie";
    static final String KEY_GAME_ID       = "game_id";
    static final String KEY_APP_ID        = "app_id";
    static final String KEY_PLAYER_ID     = "player_id";
    static final String KEY_LOGIN_TYPE    = "login_type";
    static final String KEY_USER_TYPE     = "user_type";
    static final String KEY_DIALOG_TYPE   = "dialog_type";
    static final String KEY_ACCESS_TOKEN  = "access_token";
    static final String KEY_REFRESH_TOKEN = "refresh_token";
    static final String KEY_EXPIRES       = "expires_in";
    static final String KEY_SIG           = "sig";
	
	static final String REDIRECT_URL = "http://vendor.example/callback";
    static final String MORE_APP_URL = "http://mobile.vendor.example/promo/index";
	
	/**
	 * User type codes are kept as strings and compared with equals; isGuest treats a null type as
	 * a guest, and the share dialogs check for USER_TYPE_FB.
	 */
	static final String USER_TYPE_GUEST = "0";
	static final String USER_TYPE_NO_SNS = "1";
	static final String USER_TYPE_FB = "2";
	static final String USER_TYPE_OTHER_SNS = "3";
	
	static final String FB_SCHEMA = "fb";
	
	
	/**
	 * Name of the single preferences file that holds every session key; logout clears the whole
	 * file.
	 */
	private static final String SHAREDPREF_KEY = "DORRARA_SHAREDPREF_KEY";
	
    public static final String     BASE_URL         = "https://api.vendor.example/";
	public static final String     BASE_URL_SANDBOX = "https://devel-api.vendor.example/";
	/**
	 * Static, so calling setSandBox on any instance changes getBaseUrl for all instances and for
	 * static callers; paymentSandBox is read each time a Payment is created.
	 */
	private static boolean sandBox                  = false;
	private static boolean paymentSandBox           = false;
	/**
	 * Holds the Locale.toString form, such as "ja_JP". It is used as a URL path segment and parsed
	 * back into a Locale for payments, and it stays null for instances built with a Service.
	 */
	private String mLocale;
	private String mAccessToken;
    private String mPlayerId;
    private String mSig;
    private String mUserType;
    /**
     * Absolute expiry time in epoch milliseconds; 0 means there is no session, because
     * isSessionValid compares it with the current time.
     */
    private long   mAccessExpires;
    private String mAppId;
    private String mSecretKey;
    private String mAppKey;
    
    /**
     * Each constructor sets only one of these; getSharedPref uses the activity when it is present
     * and the service otherwise.
     */
    private Activity mActivity;
    private Service  mService;
    /**
     * The listener of the flow currently in progress; inner dialog listeners read this field when
     * they fire rather than capturing the caller's listener.
     */
    private DialogListener mDialogListener;
    private SharedPreferences mPrefs;
    
    /**
     * authorizeCallback acts only on activity results that carry this request code.
     */
    static final int REQUEST_CODE_AUTHORIZE = 100;
    
    /**
     * Default constructor.
     * 
     * @param appId
     *            your app's id. 
     */
    public Dorrara(Activity activity, String appId, String apiKey, String secretKey) {
        // Keeps the device's default locale and leaves the app's resource configuration unchanged.
        mActivity = activity;
        mAppId = appId;
        mAppKey = apiKey;
        mSecretKey = secretKey;
        
        Locale localLanguage = Locale.getDefault();
        mLocale = localLanguage.toString();
        
    }
    
    public Dorrara(Activity activity, String appId, String apiKey, String secretKey, Locale language) {
        mActivity = activity;
        mAppId = appId;
        mAppKey = apiKey;
        mSecretKey = secretKey;
        mLocale = language.toString();
        
        // Copies the current configuration so only the locale changes, then updates the activity's
        // resources so app strings resolve in the given language; Locale.JAPAN, for example, gives
        // mLocale "ja_JP".
        Configuration config = new Configuration(mActivity.getResources().getConfiguration());
        config.locale = language;
        mActivity.getResources().updateConfiguration(config,
                mActivity.getResources().getDisplayMetrics());
        
    }
    
    /**
     * No secret key or locale is set here, so mLocale stays null: getApiUrl leaves out the locale
     * segment and payments use the device default locale.
     */
    public Dorrara(Service service, String appId, String apiKey) {
        mService = service;
        mAppId = appId;
        mAppKey = apiKey;
    }
    
    /**
     * Sets the configuration's locale and the process-wide default Locale, then updates the base
     * context's resources; the context must be a ContextWrapper, as Activity and Service are, or
     * the cast throws ClassCastException.
     */
    public static void onConfigurationChanged(Configuration config, Context context, Locale language) {
        config.locale = language;
        Locale.setDefault(language);
        ((ContextWrapper) context).getBaseContext().getResources().updateConfiguration(config, ((ContextWrapper)context).getBaseContext().getResources().getDisplayMetrics());
    }
    
    /**
     * restore the session value from SharedPreferences.
     * 
     */
    public void resumeSessionIfPossible() {
        
        // Fields whose keys are missing keep their current values, but expiry is always
        // overwritten, with 0 when it is absent, which makes isSessionValid false. The refresh
        // token is not loaded into any field.
        mPrefs = getSharedPref();
        if (mPrefs != null) {
            
            String token = mPrefs.getString(KEY_ACCESS_TOKEN, null);
            if (token != null) {
                setAccessToken(token);
            }
            
            String playerId = mPrefs.getString(KEY_PLAYER_ID, null);
            if (playerId != null) {
                setPlayerId(playerId);
            }
            
            long expires = mPrefs.getLong(KEY_EXPIRES, 0);
            setAccessExpires(expires);
            
            String userType = mPrefs.getString(KEY_USER_TYPE, null);
            if (userType != null) {
                setUserType(userType);
            }
            
            String sig = mPrefs.getString(KEY_SIG, null);
            if (sig != null) {
                setSig(sig);
            }
        }
    }
    

    /**
     * Dorrara login and collect device information.
     * @param listener
     *             Callback interface for notifying the calling application when
     *             the authentication dialog has completed, failed, or been
     *             canceled.
     */
    public void authorize(final DialogListener listener) {
        
        // Cookies are cleared on every call, even when the stored session is still valid and no
        // dialog opens.
        Util.clearCookies(mActivity);
        
        mDialogListener = listener;
        // With a valid session no dialog opens and the listener is answered at once, before
        // authorize returns, from the values stored in preferences.
        if (!isSessionValid()) {
            
            Bundle params = new Bundle();
            params.putString("sdk_version", "2");
            
            // Passing true enables the dialog's cancel button; dialog also adds game_id and
            // access_token from getBaseParams.
            dialog(mActivity, AUTHORIZE_URL, params, true, new DialogListener() {
                
                @Override
                public void onError(DorraraError e) {
                    Util.log(TAG + "-authorize", "Login failed: "
                            + e.getErrorType());
                    mDialogListener.onError(e);
                }
                
                @Override
                public void onComplete(Bundle values) {
                    
                    // An empty result bundle leads to neither a save nor a listener call.
                    if (!values.isEmpty()) {
                        saveSessionValue(values);
                        mDialogListener.onComplete(values);
                    }
                }
                @Override
                public void onCancel() {
                    Util.log(TAG + "-authorize", "Login canceled");
                    mDialogListener.onCancel();
                }
            });
        } else {
            
            // In this bundle expires_in is a long holding epoch milliseconds, while the dialog
            // path passes the raw seconds string, so callers must read the key according to which
            // path ran.
            Bundle values = getSessionValue();
            mDialogListener.onComplete(values);        
        }
    }
    
    /**
     * Meant to be called from the host activity's onActivityResult; nothing happens when no flow
     * has stored a listener or when the request code is not REQUEST_CODE_AUTHORIZE.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (mDialogListener != null) {
            if (requestCode == REQUEST_CODE_AUTHORIZE) {
                
                if (resultCode == Activity.RESULT_OK) {
                    
                    // On RESULT_OK the intent is dereferenced directly, so a RESULT_OK without
                    // data throws NullPointerException.
                    String error = data.getStringExtra("error");
                    
                    if (error == null) {
                        mAccessToken = data.getStringExtra(KEY_ACCESS_TOKEN);
                        String refreshToken = data.getStringExtra(KEY_REFRESH_TOKEN);
                        // expires_in arrives as seconds: "3600" becomes 3,600,000 ms added to the
                        // current time. Integer.valueOf throws NumberFormatException when the
                        // extra is missing or not numeric.
                        mAccessExpires = Integer.valueOf(data
                                .getStringExtra(KEY_EXPIRES)) * 1000L + System.currentTimeMillis();
                        mPlayerId = data.getStringExtra(KEY_PLAYER_ID);
                        mUserType = data.getStringExtra(KEY_USER_TYPE);
                        mSig = data.getStringExtra(KEY_SIG);
                        
                        Bundle values = new Bundle();
                        values.putString(KEY_ACCESS_TOKEN, mAccessToken);
                        values.putString(KEY_REFRESH_TOKEN, refreshToken);
                        // saveSessionValue reads expires_in as the string of seconds it arrived as.
                        values.putString(KEY_EXPIRES, data.getStringExtra(KEY_EXPIRES));
                        values.putString(KEY_PLAYER_ID, mPlayerId);
                        values.putString(KEY_USER_TYPE, mUserType);
                        values.putString(KEY_SIG, mSig);
                        // saveSessionValue recomputes the same fields from this bundle and
                        // persists them along with the refresh token.
                        saveSessionValue(values);
                        
                        mDialogListener.onComplete(values);
                        new DataCollection(mActivity, mAppId, mPlayerId).collection();
                    } else if (error.equals("login_denied")) {
                        mDialogListener.onCancel();
                    } else {
                        mDialogListener.onError(new DorraraError(error));
                    }
                    
                } else {
                    // Any result code other than RESULT_OK, such as the user backing out, is
                    // reported as a cancel.
                    mDialogListener.onCancel();
                }
            }
        }
    }
    
    /**
     * save the session value into SharedPreferences
     * 
     * @param bundle
     *            . data to get from responsed value.
     */
    private void saveSessionValue(Bundle bundle) {
        
        // Only the key names are logged, not the token values.
        Util.log(TAG, bundle.keySet().toString());
        if (!bundle.isEmpty()) {
            mAccessToken = bundle.getString(KEY_ACCESS_TOKEN);
            String refreshToken = bundle.getString(KEY_REFRESH_TOKEN);
            // Expects expires_in as a string of seconds; a missing or non-numeric value throws
            // NumberFormatException before anything is written to preferences.
            mAccessExpires = Integer.valueOf(bundle
                    .getString(KEY_EXPIRES)) * 1000L + System.currentTimeMillis();
            mPlayerId = bundle.getString(KEY_PLAYER_ID);
            mUserType = bundle.getString(KEY_USER_TYPE);
            mSig = bundle.getString(KEY_SIG);
            
            // Assumes preferences exist, which holds whenever an Activity or Service was given;
            // getSharedPref returns null otherwise.
            mPrefs = getSharedPref();
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(KEY_ACCESS_TOKEN, mAccessToken);
            editor.putString(KEY_REFRESH_TOKEN, refreshToken);
            editor.putString(KEY_PLAYER_ID, mPlayerId);
            // Stored as the absolute time computed above, so resumeSessionIfPossible can compare
            // it directly with the clock.
            editor.putLong(KEY_EXPIRES, mAccessExpires);
            editor.putString(KEY_USER_TYPE, mUserType);
            editor.putString(KEY_SIG, mSig);
            // commit writes synchronously, so a later resumeSessionIfPossible in the same process
            // sees these values.
            editor.commit();
            
            new DataCollection(mActivity, mAppId, mPlayerId).collection();
        }
    }
    
    /**
     * get session value 
     * @return
     */
    private Bundle getSessionValue() {
        
        // Missing preferences give an empty bundle; missing keys give null strings and an expiry
        // of 0.
        mPrefs = getSharedPref();
        Bundle values ;
        if (mPrefs != null) {
            values = new Bundle();
            values.putString(KEY_ACCESS_TOKEN, mPrefs.getString(KEY_ACCESS_TOKEN, null));
            values.putString(KEY_REFRESH_TOKEN, mPrefs.getString(KEY_REFRESH_TOKEN, null));
            values.putLong(KEY_EXPIRES, mPrefs.getLong(KEY_EXPIRES, 0));
            values.putString(KEY_PLAYER_ID, mPrefs.getString(KEY_PLAYER_ID, null));
            values.putString(KEY_USER_TYPE, mPrefs.getString(KEY_USER_TYPE, null));
            values.putString(KEY_SIG, mPrefs.getString(KEY_SIG, null));
        } else {
            values = new Bundle();
        }
        
        return values;
    }
    
    /**
     * Return the status of the Access Token
     * 
     * @return boolean - session status
     */
    public boolean isSessionValid() {
        
        // A token alone is not enough: after logout, or when no expiry was stored, the expiry is
        // 0, and the check fails.
        return (mAccessToken != null)
        && (mAccessExpires > System.currentTimeMillis());
    }
    
    public boolean isGuest() {
        // A fresh instance that has no stored type counts as a guest until a login or settings
        // result sets one.
        return (mUserType != null) ? mUserType.equals(USER_TYPE_GUEST) : true;
    }
    
    /**
     * Dorrara settings. Provides interface for account setting
     * 
     * @param listener
     *            Callback interface for notifying the calling application when
     *            the account setting dialog has completed, failed, or been
     *            canceled.
     */
    public void settings(final DialogListener listener){
        
        // Does not require a session; dialog attaches the access token only when one is present.
        mDialogListener = listener;
        Bundle params = new Bundle();
        
        dialog(mActivity, SETTINGS_URL, params, false, new DialogListener() {
            
            @Override
            public void onError(DorraraError e) {
                Util.log(TAG + "-settings", "settings failed: "
                        + e.getErrorType());
                mDialogListener.onError(e);
            }
            
            @Override
            public void onComplete(Bundle values) {
                
                if (!values.isEmpty()) {
                    
                    // A user type returned by settings, such as a guest upgrading to "1", goes to
                    // both the field and preferences, so the next isGuest check and later resumed
                    // sessions see it.
                    String userType = values.getString(KEY_USER_TYPE);
                    
                    if (userType != null) {
                        setUserType(userType);
                        setToSharedPref(KEY_USER_TYPE, userType);
                    }
                    
                }
                // Called even when the result bundle is empty, unlike authorize.
                mDialogListener.onComplete(values);
            }
            
            @Override
            public void onCancel() {
                Util.log(TAG + "-settings", "settings canceled");
                mDialogListener.onCancel();
            }
        });
    }
    
    /**
     * Payment dialog. sign in if it is necessary
     * @param paymentMethod
     * @param listener
     */
    public void payment(String paymentMethod, final DialogListener listener) {
        
        // Decision order: no valid session leads to authorize and then a retry; a valid guest
        // session leads to settings and then a retry; only a valid non-guest session reaches the
        // payment dialog. For example, a guest who completes settings but still has type "0" is
        // shown settings again.
        if (isSessionValid()) {
            if (isGuest()) {
                settings(new DialogListener() {
                    
                    @Override
                    public void onError(DorraraError e) {
                        listener.onError(e);
                    }

                    @Override
                    public void onComplete(Bundle values) {
                        // Re-enters payment, which checks the session and user type again rather
                        // than assuming settings changed them.
                        payment(paymentMethod, listener); 
                        
                    }

                    @Override
                    public void onCancel() {
                        listener.onCancel();
                    }
                    
                });
                
            } else {
                
                Locale locale;
                // mLocale comes from Locale.toString, for example "ja_JP" or "en_us". It is split
                // on "_" and only the first two parts are used, so "en_us" becomes Locale("en",
                // "US"). A value without "_" becomes a language-only locale. A Service-based
                // instance has none: the device's default locale is used.
                if (mLocale == null) {
                    locale = Locale.getDefault();
                } else if (mLocale.contains("_")) {
                    String[] splited = mLocale.split("_");
                    locale = new Locale(splited[0], splited[1].toUpperCase()); 
                } else {
                    locale = new Locale(mLocale);
                }
                // The payment dialog runs on mActivity and is passed the player id, app id and
                // secret key from this instance along with the locale parsed above.
                Payment payment = new Payment(mActivity, mPlayerId, mAppId, mSecretKey, locale);
                payment.setIsSandBox(paymentSandBox);
                payment.showPayDialog(paymentMethod, new Payment.Callback() {

                    @Override
                    public void onError(String error, String errMsg) {
                        // The Payment error code and message are dropped; the caller always gets a
                        // DorraraError built with no arguments.
                        listener.onError(new DorraraError());
                    }

                    @Override
                    public void onComplate(Bundle data) {
                        listener.onComplete(data);
                    }

                    @Override
                    public void onCancel() {
                        listener.onCancel();
                    }

                });

            }
        } else {
            // authorize reports completion only after saving a session, so the retry normally
            // finds a valid session and moves on to the guest check.
            authorize(new DialogListener() {

                @Override
                public void onError(DorraraError e) {
                    listener.onError(e);
                }

                @Override
                public void onComplete(Bundle values) {
                    payment(paymentMethod, listener);
                }

                @Override
                public void onCancel() {
                    listener.onCancel();
                }

            });
            
        }
    }
	

	
	/**
	 * Redeem money code. sign in if it is necessary
	 * @param listener
	 */
    public void redeemCode(final DialogListener listener) {
        
        // Follows the same order as payment (login, then settings for guests, then the dialog) but
        // ends in the code-entry dialog.
        if (isSessionValid()) {
            if (isGuest()) {
                
                settings(new DialogListener() {
                    
                    @Override
                    public void onError(DorraraError e) {
                        listener.onError(e);
                    }
                    
                    @Override
                    public void onComplete(Bundle values) {
                        redeemCode(listener);
                    }
                    
                    @Override
                    public void onCancel() {
                        listener.onCancel();
                    }
                    
                });
                
            } else {

                // The same locale parsing as in payment: "ja_JP" becomes Locale("ja", "JP"), and a
                // null mLocale falls back to the device default.
                Locale locale;
                if (mLocale == null) {
                    locale = Locale.getDefault();
                } else if (mLocale.contains("_")) {
                    String[] splited = mLocale.split("_");
                    locale = new Locale(splited[0], splited[1].toUpperCase()); 
                } else {
                    locale = new Locale(mLocale);
                }
                Payment payment = new Payment(mActivity, mPlayerId, mAppId, mSecretKey, locale);
                payment.setIsSandBox(paymentSandBox);
                payment.showEnterCodeDialog(new Payment.Callback() {

                    @Override
                    public void onError(String error, String errMsg) {
                        // The Payment error code and message are not passed on here either.
                        listener.onError(new DorraraError());
                    }

                    @Override
                    public void onComplate(Bundle data) {
                        listener.onComplete(data);
                    }

                    @Override
                    public void onCancel() {
                        listener.onCancel();
                    }

                });

            }
        } else {
            authorize(new DialogListener() {
                
                @Override
                public void onError(DorraraError e) {
                    listener.onError(e);
                }
                
                @Override
                public void onComplete(Bundle values) {
                    redeemCode(listener);
                }
                
                @Override
                public void onCancel() {
                    listener.onCancel();    
                }
                
            });
            
        }
    }
    
    /**
     * Static pass-through to Util.decodeSignedRequest, using the given key.
     */
    public static Bundle parseSingedRequest(String signed_request, String apiKey) {
        return Util.decodeSignedRequest(signed_request, apiKey);
    }
    

    /**
     * Values put under KEY_DIALOG_TYPE to choose which kind of share dialog the server shows.
     */
    public static final String FB_DIALOG_FEED        = "feed";
    public static final String FB_DIALOG_APPREQUESTS = "apprequests";
    
    /**
     * Feed dialog.
     * @param params
     * @param listener
     */
    public void feedDialog(Bundle params, DialogListener listener) {
        String url = "";
        // A valid session with user type USER_TYPE_FB uses DIALOG_URL; every other case uses
        // DIALOG_ONLY_URL, for which dialog removes the access token from the request.
        if (isSessionValid() && USER_TYPE_FB.equals(mUserType)) {
            url = Dorrara.DIALOG_URL;
        } else {
            url = Dorrara.DIALOG_ONLY_URL;
        }
        
        if (!url.equals("")) {
            // The caller's bundle is changed in place: it gains dialog_type here, and game_id and
            // access_token when dialog runs.
            params.putString(KEY_DIALOG_TYPE, FB_DIALOG_FEED);
            mDialogListener = listener;
            dialog(mActivity, url, params, false, new DialogListener() {
                
                @Override
                public void onComplete(Bundle values) {
                    Util.log(TAG + "-dialog", "" + values);
                    mDialogListener.onComplete(values);
                }
                
                @Override
                public void onCancel() {
                    Util.log(TAG + "-dialog", "Login canceled");
                    mDialogListener.onCancel();
                }
                
                @Override
                public void onError(DorraraError e) {
                    Util.log(TAG + "-dialog", "Login failed: "
                            + e.getErrorType());
                    mDialogListener.onError(e);
                }
            });
        } else {
            Util.log(TAG + "-dialog", "Error in FB dialog");
        }
    }
    
    /**
     * App request dialog
     * @param params
     * @param listener
     */
    public void appRequestsDialog(Bundle params, final DialogListener listener) {
        String url = "";
        // The same URL choice as feedDialog: only a valid session whose user type is USER_TYPE_FB
        // keeps the access token.
        if (isSessionValid() && USER_TYPE_FB.equals(mUserType)) {
            url = Dorrara.DIALOG_URL;
        } else {
            url = Dorrara.DIALOG_ONLY_URL;
        }
        
        if (!url.equals("")) {
            
            // Mutates the caller's bundle in the same way as feedDialog, marking it as an app
            // request dialog.
            params.putString(KEY_DIALOG_TYPE, FB_DIALOG_APPREQUESTS);
            mDialogListener = listener;
            dialog(mActivity, url, params, false, new DialogListener() {
                
                @Override
                public void onComplete(Bundle values) {
                    Util.log(TAG + "-dialog", "" + values);
                    mDialogListener.onComplete(values);
                }
                
                @Override
                public void onCancel() {
                    Util.log(TAG + "-dialog", "Login canceled");
                    mDialogListener.onCancel();
                }
                
                @Override
                public void onError(DorraraError e) {
                    Util.log(TAG + "-dialog", "Login failed: "
                            + e.getErrorType());
                    mDialogListener.onError(e);
                }
            });
        } else {
            Util.log(TAG + "-dialog", "Error in FB dialog");
        }
    }
    

    
    /**
     * Invalidate current access token and user type `GUEST`
     */
    public void logout(DialogListener listener) {
        
        // Clears every key in the preferences file, including the refresh token and anything
        // setToSharedPref wrote.
        mPrefs = getSharedPref();
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.clear();
        editor.commit();
        
        Util.clearCookies(mActivity);
        
		// The player id field is left as it is; the in-memory user type becomes guest, so isGuest
		// returns true right away.
		mAccessToken = null;
		mAccessExpires = 0;
		mUserType = USER_TYPE_GUEST;
		mSig = null;
		// The listener receives null rather than a bundle, so its onComplete must accept null.
		listener.onComplete(null);
    }
    
    /**
     * Make a request to the API server. 
     * Note that this method is blocking on every call and must be made from a separate thread to avoid blocking your application UI,
     * 
     * @param graphPath
     *            - Path to resource relative to base URL
     * @return String - the response body
     * @throws HttpException
     * @throws IOException
     * @throws ClientProtocolException
     */
    public String request(String graphPath) throws ClientProtocolException, IOException, HttpException {   	    
        // Passes a fresh base bundle, so the three-argument version merges the same values into it
        // again with no change.
        return request(graphPath, getBaseParams(), Util.Method.get);
    }

    public String request(String graphPath, Bundle parameters) throws ClientProtocolException, IOException, HttpException {
        return request(graphPath, parameters, Util.Method.get);
    }
    
    /**
     * Make a request to the API server. 
     * Note that this method is blocking on every call and must be made from a separate thread to avoid blocking your application UI,
     * 
     * @param graphPath
     *        - Path to resource relative to base URL
     * @param parameters
     *        - key-value pair of parameters to include in the request
     * @param method
     *        - HTTP method of the request
     * @return String
     *        - the response body
     * @throws HttpException
     * @throws IOException
     * @throws ClientProtocolException
     */
    public String request(String graphPath, Bundle parameters, Util.Method method) throws ClientProtocolException, IOException, HttpException {
    	// The caller's bundle is changed in place, and base values overwrite any game_id or
    	// access_token the caller put in it. The call blocks on network I/O.
    	parameters.putAll(getBaseParams());
    	// With sandbox on and locale "en_US", graphPath "sns/me" resolves to BASE_URL_SANDBOX
    	// followed by "en_US/sns/me".
    	return Util.openUrl(getApiUrl(getBaseUrl(), graphPath), method, parameters);
    }
    
    public void dialog(Context context, String action, boolean cancel, final DialogListener listener) {
		// Uses a new empty bundle, so only the base parameters are sent.
		dialog(context, action, new Bundle(), cancel, listener);
	}
	
    /**
     * Dorrara dialog.
     * 
     * @param context
     *            The Android context in which the dialog should be run.
     * @param action
     *            The relative path to the API server.
     * @param parameter
     *            key-value pair of parameters to parameter dialog.
     * @param cancel
     *            enable cancel button.
     * @param listener
     *            Callback interface for notifying the calling application when
     *            the dialog has completed, failed, or been canceled.
     */
    public void dialog(Context context, String action, Bundle parameter, boolean cancel, final DialogListener listener) {
        String endpoint = getApiUrl(getBaseUrl(), action);
        parameter.putAll(getBaseParams());
        
        // The dialog-only endpoint is opened without the access token even when a session exists.
        if (action.equals(Dorrara.DIALOG_ONLY_URL)) {
            parameter.remove(KEY_ACCESS_TOKEN);
        }
        
		// The parameters become the query string, so the token travels in the URL that MDialog
		// loads.
		String url = endpoint + "?" + Util.encodeUrl(parameter);
        
        // Without the INTERNET permission no dialog is shown and the listener is never called.
        if (context
                .checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
			// MDialog gets the app key from the constructor; for a Service-built instance that key
			// is set but mActivity is not, so the context passed in must come from the caller.
			new MDialog(context, mAppKey, url, cancel, listener).show();
		}
	}
    
    /**
     * 
     * @param refreshToken
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     * @throws HttpException
     */
    public Bundle refreshToken(String refreshToken) throws ClientProtocolException, IOException, HttpException {
        // Sends only the refresh token and game id, without the current access token. The call
        // blocks and must run off the UI thread.
        Bundle params = new Bundle();
        params.putString(KEY_REFRESH_TOKEN, refreshToken);
        params.putString(KEY_GAME_ID, mAppId);
        Util.log(TAG, params.keySet().toString());
        String response = Util.openUrl(getApiUrl(getBaseUrl(), REFRESH_TOKEN_URL), Util.Method.get, params);
        
        Bundle bundle = new Bundle();

        if (response != null) {
            try {

                // Expects an object shaped like {"result": {"access_token": ..., "expires_in":
                // ...}}; org.json getString also returns numbers as strings, so expires_in of 3600
                // or "3600" both give an expiry 3,600,000 ms after the current time.
                JSONObject json = new JSONObject(response);
                json = json.getJSONObject("result");
                mAccessToken = json.getString(KEY_ACCESS_TOKEN);
                mAccessExpires = Integer.valueOf(json.getString(KEY_EXPIRES)) * 1000L + System.currentTimeMillis();
                
                bundle.putString(KEY_ACCESS_TOKEN, mAccessToken);
                // The new token and expiry update only the fields and this bundle, not
                // preferences, so resumeSessionIfPossible would load the older values.
                bundle.putLong(KEY_EXPIRES, mAccessExpires);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        // A null response also returns an empty bundle, leaving the session fields unchanged.
        return bundle;
    }
    
    

    public String getSharePrefKey() {
        return SHAREDPREF_KEY;
    }
    
    public Activity getActivity() {
        return mActivity;
    }
    
    public String getAppId() {
        return mAppId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public String getPlayerId() {
        return this.mPlayerId;
    }
    
    public String getSig() {
        return this.mSig;
    }
    
    public String getUserType() {
        return this.mUserType;
    }


    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    public void setPlayerId(String playerId) {
        this.mPlayerId = playerId;
    }

    public void setAccessToken(String accessToken) {
        this.mAccessToken = accessToken;
    }

    public void setAccessExpires(long accessExpires) {
        this.mAccessExpires = accessExpires;
    }
    
    public void setUserType(String userType) {
        this.mUserType = userType;
    }
    
    public void setSig(String sig) {
        this.mSig = sig;
    }
    
    /**
     * Sets the static flag, so it affects every instance; passing a null Boolean throws
     * NullPointerException on unboxing.
     */
    public void setSandBox(Boolean sandBox) {
        Dorrara.sandBox = sandBox;
    }
    
    public void setPaymentSandBox(Boolean paymentSandBox) {
        Dorrara.paymentSandBox = paymentSandBox;
    }
    
    /**
     * Returns null only when neither an Activity nor a Service was given.
     */
    public SharedPreferences getSharedPref() {
        SharedPreferences pref = null;
        if (mActivity != null) {
            pref = mActivity.getSharedPreferences(
                    this.getSharePrefKey(), Context.MODE_PRIVATE);
        } else if (mService != null) {
            pref = mService.getSharedPreferences(this.getSharePrefKey(),
                    Context.MODE_PRIVATE);
        }
        
        return pref;
    }
    
    /**
     * Built new on each call, so callers may change it freely; each key is added only when its
     * field is non-null.
     */
    public Bundle getBaseParams() {
    	Bundle parameter = new Bundle();
    	if (mAppId != null) {
    		parameter.putString(KEY_GAME_ID, mAppId);
    	}
		
		if (mAccessToken != null) {
    	    parameter.putString(KEY_ACCESS_TOKEN, mAccessToken);
    	}
		
		return parameter;
    }
    
    
    /**
     * Static, because it reads only the static sandbox flag.
     */
    public static String getBaseUrl() {
    	String url;
		if (sandBox) {
			url = BASE_URL_SANDBOX;
		} else {
			url = BASE_URL;
		}
		
		return url;
	}
    
    
    /**
     * The locale goes between the base URL and the action: locale "ja_JP" with action "sns/me"
     * gives the base URL followed by "ja_JP/sns/me".
     */
    public String getApiUrl(String baseUrl, String action) {
    	String url = null;
    	if (mLocale != null) {
    		url = baseUrl + mLocale + "/" + action;
    	} else {
    		url = baseUrl + action;
    	}
    	
    	return url;
    }
    
	
	
	/**
	 * Writes a single string key synchronously; it assumes getSharedPref returned preferences.
	 */
	private void setToSharedPref(String key, String value) {
		mPrefs = getSharedPref();
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
    
    /**
     * Callback interface for dialog requests.
     * 
     */
    public static interface DialogListener {
        
        /**
         * Called when a dialog completes.
         * 
         * @param values
         *            Key-value string pairs extracted from the response.
         */
        public void onComplete(Bundle values);
        
        /**
         * Called when a Dorrara exception occurs.
         */
        public void onError(DorraraError e);
        
        /**
         * Called when a dialog is canceled by the user.
         */
        public void onCancel();
        
    }
    
    

	public MoreApp getMoreApp() {
		
		// Passes the raw locale string and a fixed URL instead of going through getApiUrl, so the
		// sandbox flag does not affect it.
		return new MoreApp(mActivity, mLocale, MORE_APP_URL);
	}
	
	public InterstitialAd getIntertitialAd() {
		Util.log("Ad", "click on function");
		// Unlike getMoreApp, this goes through getApiUrl, so both the sandbox flag and the locale
		// segment apply.
		return new InterstitialAd(mActivity, getApiUrl(getBaseUrl(), AD_INTERSITIAL_URL), mAppId);
	}
}
