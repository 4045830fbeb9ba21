/*
 * Abstract login controller with one lazily created instance, which is always a JPLoginController
 * whatever the region. The abstract methods cover consumer and token setup, the login dialog and
 * its outcomes, and handlers for the URLs the native core answers with. Credentials, logout,
 * splash and lifecycle hooks are also declared here.
 */
package com.ralnevan.android;

import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Credentials;

/**
 * The login flow the native core drives; JP and KR share the JP controller.
 */
public abstract class LoginController {
    private static LoginController sInstance = null;

    /**
     * The Platform readiness check runs only while no instance exists; once created, the instance
     * is returned without checking again.
     */
    public static synchronized LoginController getInstance() throws SDKException {
        if (sInstance == null) {
            if (!Platform.getInstance().isReady()) {
                throw new SDKException("Platform is not initialized.");
            }
            sInstance = new JPLoginController();
        }
        return sInstance;
    }

    public abstract void setConsumerInfo(String consumerKey, String consumerSecret);

    public abstract void setAuthToken(String token, String tokenSecret, int expiresIn);

    public abstract void checkLoginStatus() throws SDKException;

    public abstract void setSDKCookies();

    public abstract void showLoginDialog() throws SDKException;

    public abstract void onLoginComplete(String userId);

    public abstract void onLoginCancel();

    public abstract void onLoginError(Error error);

    public abstract boolean isAllowedHost(String host);

    public abstract void handleSessionResponse(String url) throws SDKException;

    public abstract void handleTokenUpdateResponse(String url);

    public abstract void handleSsoLoginResponse(String url) throws SDKException;

    public abstract void handleLoginCancelResponse(String url) throws SDKException;

    public abstract void handleLaunchingResponse(String url);

    public abstract void handleOutgoingResponse(String url);

    public abstract Credentials getCredentials();

    public abstract void onPause();

    public abstract void showSplashScreen(int layoutXmlId);

    public abstract void hideSplashScreen();

    public abstract void logout();

    public abstract void onRestart();

    public abstract void onResume();
}
