package kr.co.elnerix.sdk.auth.common;

import android.app.Activity;

/**
 * Auth Abstract Class
 */
public abstract class AbstractAuthManager {

	/** TAG */
	private static final String TAG = AbstractAuthManager.class.getSimpleName();

	/** Activity */
	protected Activity mActivity;

	/**
	 * Constructor
	 * 
	 * @param currentActivity
	 */
	public AbstractAuthManager(Activity currentActivity) {
		this.mActivity = currentActivity;
	}
}
