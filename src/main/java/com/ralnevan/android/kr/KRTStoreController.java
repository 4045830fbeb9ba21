/*
 * Forwards store calls to a class that is loaded by name at run time and driven only through
 * reflection, so nothing here refers to it at compile time. The singleton's constructor loads that
 * class with the current activity's class loader and gets its instance from the class's static
 * getInstance. Each forwarding method then looks up the public method with the same name and
 * signature and invokes it, logging and returning when there is no instance or reflection fails.
 * The public static helpers wrap configuration, the callback registry, text lookup, the current
 * activity and logging.
 */
package com.ralnevan.android.kr;

import android.app.Activity;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.PurchaseController;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class KRTStoreController implements PurchaseController {
	
	private static String TAG = "KRTStoreController";
	
	/**
	 * Created on the first getInstance call and then reused; because the constructor does the
	 * class lookup, a lookup that fails is not tried again for the life of the process.
	 */
	private static KRTStoreController sInstance = null;
	
	private Object mImpl = null;
	private Class<?> mImplClass = null;

	public static KRTStoreController getInstance() {
		if( sInstance == null )
		{
			sInstance = new KRTStoreController();
		}
		return sInstance;
	}
	
	/**
	 * Order matters: createImplInstance reads mImplClass, so it must run after fetchImplClass, and
	 * it leaves mImpl null when the class was not found.
	 */
	private KRTStoreController() {
	    fetchImplClass();
	    createImplInstance();
	}

	private void fetchImplClass() {
	    // The first getInstance call therefore needs a current activity in ActivityStorage, whose
	    // class loader is used to find the implementation by its full name.
	    Activity act = ActivityStorage.getInstance().getCurrent();
	    ClassLoader loader = act.getClassLoader();
	    try {
	        mImplClass = loader.loadClass("com.ralnevan.android.kr.KRTStoreControllerImpl");
	    }
	    catch (ClassNotFoundException e) {
	        MLog.e(TAG, "Implementation class is not found.", e);
	    }
	}

	/**
	 * mImpl stays null when the class is missing, when getInstance cannot be found or throws, or
	 * when getInstance returns null; every forwarding method checks this first and then does
	 * nothing.
	 */
	private boolean hasImpl() {
	    return mImpl != null;
	}

	private void createImplInstance() {
	    if (mImplClass != null) {
	        Method getInstanceMethod = null;
	        try {
	            getInstanceMethod = mImplClass.getMethod("getInstance");
	        }
	        catch (Exception e) {
	            MLog.e(TAG, "cannot get \"getInstance\" method.", e);
	            return;
	        }
	        try {
	        	// Invoked with a null receiver, so the implementation's getInstance must be a
	        	// public static method that takes no arguments.
	        	mImpl = getInstanceMethod.invoke(null);
	        }
	        catch (Exception e) {
	            MLog.e(TAG, "cannot invoke \"getInstance\" method.", e);
	        }
	    }
	}
	
	
	// implemented methods
	@Override
	public void initialize(Activity activity) {
	    if (!hasImpl()) {
	        MLog.e(TAG, "There is no impl at initialize()");
	        return;
	    }
	
	    Method initializeMethd = null;
	    try {
	        initializeMethd = mImplClass.getMethod("initialize", Activity.class);
	    }
	    catch (Exception e) {
	        MLog.e(TAG, "cannot get \"initialize\" method.", e);
	        return;
	    }
	    try {
	        // Exceptions thrown inside the implementation arrive wrapped in
	        // InvocationTargetException and are only logged, so callers get no sign of failure.
	        initializeMethd.invoke(mImpl, activity);
	    }
	    catch (Exception e) {
	        MLog.e(TAG, "cannot invoke \"initialize\" method.", e);
	    }
	}
	
	@Override
	public void onRestart() {
		if( !hasImpl()) {
			MLog.e(TAG, "There is no impl at onRestart()");
	        return;
		}
		
		Method onRestartMthd = null;
		try {
			onRestartMthd = mImplClass.getMethod("onRestart");
		} catch (Exception e) {
			MLog.e(TAG, "cannot get \"onRestart\" method.", e);
			return;
		}
		try {
			onRestartMthd.invoke(mImpl);
		}catch (Exception e) {
			MLog.e(TAG, "cannot invoke \"onRestart\" method.", e);
		}
	}
	
	@Override
	public void onStop() {
	    if (!hasImpl()) {
	        MLog.e(TAG, "There is no impl at onStop()");
	        return;
	    }
	
	    Method onStopMthd = null;
	    try {
	        onStopMthd = mImplClass.getMethod("onStop");
	    }
	    catch (Exception e) {
	        MLog.e(TAG, "cannot get \"onStop\" method.", e);
	        return;
	    }
	    try {
	        onStopMthd.invoke(mImpl);
	    }
	    catch (Exception e) {
	        MLog.e(TAG, "cannot invoke \"onStop\" method.", e);
	    }
	}
	
	
	// interfaces
	public interface OnPurchaseComplete {
		public void onSuccess(int count);
		public void onError(com.ralnevan.android.Error error);
	}
	
	public void purchaseItem(
			String appId,
			String productId,
			String transactionId,
			String price,
			String bpIp,
			int bpPort,
			OnPurchaseComplete onComplete ) {
	    
	    if (!hasImpl()) {
	        MLog.e(TAG, "There is no impl at purchaseItem()");
	        return;
	    }
	
	    Method purchaseMthod = null;
	    try {
	        // getMethod matches parameter types exactly, so the implementation must declare these
	        // seven types in this order, with a primitive int port and this class's
	        // OnPurchaseComplete.
	        purchaseMthod = mImplClass.getMethod("purchaseItem",
	                String.class, String.class, String.class, String.class, String.class, int.class, OnPurchaseComplete.class);
	    }
	    catch (Exception e) {
	        MLog.e(TAG, "cannot get \"purchaseItem\" method.", e);
	        return;
	    }
	    try {
	        // When no implementation exists or reflection fails, onComplete is never called.
	        purchaseMthod.invoke(mImpl, appId, productId, transactionId, price, bpIp, bpPort, onComplete);
	    }
	    catch (Exception e) {
	        MLog.e(TAG, "cannot invoke \"purchaseItem\" method.", e);
	    }
	}
	
	
	
	// functions to proxy implementation
	public static String getIabApiUrl() throws SDKException {
		return ServerConfig.getInstance().getIabApiUrl();
	}
	
	public static int pushCallback(OnPurchaseComplete callback) {
		// Returns the registry index; popCallback and getCallback take that index as a string.
		return CallbackRegistry.getInstance().push(callback);
	}
	
	public static Object popCallback(String idx) {
		return CallbackRegistry.getInstance().pop(idx);
	}
	
	public static Object getCallback(String idx) {
		return CallbackRegistry.getInstance().get(idx);
	}
	
	public static String getText(String key) {
		return JNIProxy.getTextJp(key);
	}
	
	public static Activity getCurrentActivity() {
		return ActivityStorage.getInstance().getCurrent();
	}
	
	public static JSONObject loadDevelopmentConfig() {
		return Ralnevan.loadDevelopmentConfig();
	}
	
	
	// logger functions
	public static void loge(String tag, String msgBody) {
		MLog.e(tag, msgBody);
	}
	
	public static void loge(String tag, String msgBody, Exception ex) {
		MLog.e(tag, msgBody, ex);
	}
	
	public static void logw(String tag, String msgBody) {
		MLog.w(tag, msgBody);
	}
	
	public static void logw(String tag, String msgBody, Exception ex) {
		MLog.w(tag, msgBody, ex);
	}
	
	public static void logi(String tag, String msgBody) {
		MLog.i(tag, msgBody);
	}
	
	public static void logd(String tag, String msgBody) {
		MLog.d(tag, msgBody);
	}
	
	public static void logv(String tag, String msgBody) {
		MLog.v(tag, msgBody);
	}

}
