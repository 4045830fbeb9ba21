/*
 * Gives an Activity a way to start the web login: startAuth builds an AuthDialog on the UI thread,
 * passes it the service values and the listener from the constructor, and shows it. Each call
 * creates and shows a new dialog.
 */
package kr.co.elnerix.sdk.auth.platforms.android;

import android.app.Activity;

import kr.co.elnerix.sdk.auth.AuthDialog;
import kr.co.elnerix.sdk.auth.common.AbstractAuthManager;

/**
 * AuthManager
 */
public class AuthManager extends AbstractAuthManager implements IAuthAndroid {

	/** TAG */
	private static final String TAG = AuthManager.class.getSimpleName();

	/** AuthListener */
	private AuthDialog.AuthListener mAuthListener = null;

	/**
	 * Constructor
	 * 
	 * @param currentActivity
	 * @param l
	 */
	public AuthManager(Activity currentActivity, AuthDialog.AuthListener l) {
		super(currentActivity);
		mAuthListener = l;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * kr.co.elnerix.sdk.auth.platforms.android.IAuthAndroid#startAuth(java.lang.String, java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void startAuth(final String serviceKind, final String serviceCode, final String secretKey) {
		// The dialog is built on the UI thread because AuthDialog creates its Handler in onCreate,
		// which binds it to the looper of the thread that shows it.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AuthDialog authDialog = new AuthDialog(mActivity);
				// setAuthInfo runs before show() because onCreate loads the URL it builds;
				// serviceKind is passed in as the service sequence.
				authDialog.setAuthInfo(serviceKind, serviceCode, secretKey);
				authDialog.setOnAuthListener(mAuthListener);
				authDialog.show();
			}
		});
	}
}
