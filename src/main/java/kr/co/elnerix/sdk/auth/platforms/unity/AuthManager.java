/*
 * Bridges a login request from Unity to the SDK's login dialog. startAuth moves onto the UI thread
 * of the activity given to the constructor, builds an AuthDialog with the service values and shows
 * it. Each result of that dialog is passed back to Unity with UnitySendMessage, addressed to the
 * game object named by unityObject.
 */
package kr.co.elnerix.sdk.auth.platforms.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import kr.co.elnerix.sdk.annotation.CallByUnity3D;
import kr.co.elnerix.sdk.auth.AuthDialog;
import kr.co.elnerix.sdk.auth.common.AbstractAuthManager;

public class AuthManager extends AbstractAuthManager implements IAuthUnity {

    private static final String TAG = AuthManager.class.getSimpleName();
    /**
     * These three strings are method names that UnitySendMessage calls on the Unity game object,
     * so they must match methods on that object's script.
     */
    private static final String ON_AUTH_RESULT = "OnAuthResult";
    private static final String ON_AUTH_GUEST = "OnAuthGuest";
    private static final String ON_ERROR = "OnError";

    public AuthManager(Activity currentActivity) {
        super(currentActivity);
    }

    @CallByUnity3D
    @Override
    public void startAuth(final String unityObject, final String serviceKind, final String serviceCode, final String secretKey) {
        // Android views must be created and shown on the UI thread, so the whole dialog setup is
        // posted there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AuthDialog dialog = new AuthDialog(mActivity);
                dialog.setAuthInfo(serviceKind, serviceCode, secretKey);
                dialog.setOnAuthListener(new AuthDialog.AuthListener() {
                    @Override
                    public void onAuthResult(String message) {
                        UnityPlayer.UnitySendMessage(unityObject, ON_AUTH_RESULT, message);
                    }

                    @Override
                    public void onAuthGuest() {
                        // A guest login carries no payload, so null is sent as the message
                        // argument.
                        UnityPlayer.UnitySendMessage(unityObject, ON_AUTH_GUEST, null);
                    }

                    @Override
                    public void onError(String errorCode) {
                        UnityPlayer.UnitySendMessage(unityObject, ON_ERROR, errorCode);
                    }
                });
                dialog.show();
            }
        });
    }

}
