package com.ralnevan.android.social.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * This class provides functionality around remote notifications.
 */
public class RemoteNotification {
	
	/**
	 * Sent as the "namespace" field of every request built in this class; the receiving side picks
	 * its branch by this exact text, so renaming it breaks routing.
	 */
	private static final String NAMESPACE = "Social.Common.RemoteNotification";
	private static final String TAG = "RemoteNotification";
	
	// default ctor
	private RemoteNotification() {}
	
	/**
	 * Callback on success/error when sending a remote notification.
	 */
	public interface OnSendComplete {
		
		/**
		 * OnSendComplete callback when send succeeds.
		 * 
		 * @param result
		 *            the response to the send request
		 */
		void onSuccess(RemoteNotificationResponse result);
		
		/**
		 * OnSendComplete callback when send fails.
		 * 
		 * @param error
		 *            object encapsulating the error
		 */
		void onError(com.ralnevan.android.Error error);
	}
	
	/**
	 * Callback on success/error when getting whether or not remote notifications are enabled.
	 */
	public interface OnGetRemoteNotificationsEnabledComplete {
		/**
		 * OnGetComplete callback when get remote notifications succeeds.
		 * 
		 * @param result
		 *            whether remote notifications are enabled
		 */
		void onSuccess(boolean result);
		
		/**
		 * OnGetComplete callback when get remote notifications fails.
		 * 
		 * @param error
		 *            object encapsulating the error
		 */
		void onError(com.ralnevan.android.Error error);
	}
	
	/**
	 * Callback on success/error when setting whether or not remote notifications are enabled.
	 */
	public interface OnSetRemoteNotificationsEnabledComplete {
		/**
		 * OnSetComplete callback when set remote notifications succeeds.
		 */
		void onSuccess();
		
		/**
		 * OnSetComplete callback when set remote notifications fails.
		 * 
		 * @param error
		 *            object encapsulating the error
		 */
		void onError(com.ralnevan.android.Error error);
	}
	
	/**
	 * Callback received when notification is received.
	 */
	public interface RemoteNotificationListener {
		/**
		 * Gets the context and intent as delivered; extractPayloadFromIntent turns that intent
		 * into a payload.
		 */
		void handleReceive(Context context, Intent intent);
	}
	
	/**
	 * Set the RemoteNotificationListener to receive remote notifications from C2DM service.
	 * 
	 * @param listener
	 *            - A listener class (implementation of RemoteNotificationListener) to have it's handleReceive called
	 *            when notification arrives.
	 */
	public static void setListener(final RemoteNotificationListener listener) {
		C2DMBaseReceiver.setListener(listener);
	}
	
	/**
	 * Utility method that performs the notification message parsing.
	 * 
	 * @param intent
	 *            - The intent to parse.
	 * @return The {@link RemoteNotificationPayload} object built from the parsed intent.
	 */
	public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
		return C2DMBaseReceiver.extractPayloadFromIntent(intent);
	}
	
	/**
	 * Utility method to present the notification message within the status bar.
	 * 
	 * @param context
	 *            - The context to use when resolving resource Ids and invoking API calls.
	 * @param intent
	 *            - The intent received from the C2DM service.
	 */
	public static void displayStatusBarNotification(final Context context, final Intent intent) {
		C2DMBaseReceiver.displayStatusBarNotification(context, intent);
	}
	
	/**
	 * Send a notification.
	 * 
	 * @param recipientId
	 *            - The profile ID of the recipient.
	 * @param payload
	 *            - The content of the notification, specified as a RemoteNotificationPayload
	 * @param onComplete
	 *            - The callback function after the social action has been done.
	 */
	public static void send(final String recipientId,
			final RemoteNotificationPayload payload,
			final RemoteNotification.OnSendComplete onComplete) {
		// push onComplete onto the queue.
		int callbackID = CallbackRegistry.getInstance().push(onComplete);
		// The callback is registered before the request is built so its registry id can travel as
		// request_id. If building or sending throws, the error is only logged and onComplete is
		// not called from here.
		try {
			// construct the request object to be serialized into json
			JSONObject requestObject = new JSONObject();
			// catchers need to check the branch that is marked with the
			// namespace tag and invoke it.
			requestObject
			.put("request_id", Integer.toString(callbackID));
			requestObject
					.put("namespace", RemoteNotification.NAMESPACE);
			// The method is sent as the enum's ordinal, so reordering or inserting SocialAPIs
			// constants changes the number on the wire. Both sides must use the same order.
			requestObject
			.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_SEND
					.ordinal());
			// JSONObject.put with a null value removes the key, so a null recipientId means the
			// field is left out rather than sent as null.
			requestObject.put("recipientId", recipientId);
			// A null payload throws here; the catch below logs it and no request is sent.
			requestObject.put("payload", payload.toJsonObject());
			// serialize json object and send the json string back to catcher
			MLog.v(TAG, "sending social api request:" + requestObject.toString());
			JNIProxy.sendSocialAPIRequest(requestObject.toString());
		} catch (Exception ex) {
			Log.e(TAG, "json serialize error:", ex);
		}
	}
	
	
	/**
	 * Get whether or not the remote notifications are enabled.
	 * 
	 * @param onComplete
	 *            - The callback triggered to notificy whether notifications are enabled or not.
	 */
	public static void getRemoteNotificationsEnabled(
			final RemoteNotification.OnGetRemoteNotificationsEnabledComplete onComplete) {
		// push onComplete onto the queue.
		int callbackID = CallbackRegistry.getInstance().push(onComplete);
		try {
			// construct the request object to be serialized into json
			JSONObject requestObject = new JSONObject();
			// catchers need to check the branch that is marked with the
			// namespace tag and invoke it.
			requestObject
			.put("request_id", Integer.toString(callbackID));
			// This request carries only the routing fields. The boolean result comes back through
			// the callback registered under request_id.
			requestObject
			.put("namespace", RemoteNotification.NAMESPACE);
			requestObject
			.put("method",
					JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED
					.ordinal());
			// serialize json object and send the json string back to catcher
			MLog.v(TAG, "sending social api request:" + requestObject.toString());
			JNIProxy.sendSocialAPIRequest(requestObject.toString());
		} catch (Exception ex) {
			Log.e(TAG, "json serialize error:", ex);
		}	
	}
	
	/**
	 * Request to enable/disable the receiving of remote notifications.
	 * 
	 * @param enabled
	 *            - Whether to receive the notifications or not.
	 * @param onComplete
	 *            - The callback triggered once the request has completed.
	 */
	public static void setRemoteNotificationsEnabled(final boolean enabled,
			final RemoteNotification.OnSetRemoteNotificationsEnabledComplete onComplete) {
		// push onComplete onto the queue.
		int callbackID = CallbackRegistry.getInstance().push(onComplete);
		try {
			// construct the request object to be serialized into json
			JSONObject requestObject = new JSONObject();
			// catchers need to check the branch that is marked with the
			// namespace tag and invoke it.
			requestObject
					.put("request_id", Integer.toString(callbackID));
			requestObject.put("namespace", RemoteNotification.NAMESPACE);
			requestObject.put(
							"method",
							JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED
							.ordinal());
			// Sent as a JSON boolean, not as a string.
			requestObject.put("enabled", enabled);
			// serialize json object and send the json string back to catcher
			MLog.v(TAG, "sending social api request:" + requestObject.toString());
			JNIProxy.sendSocialAPIRequest(requestObject.toString());
		} catch (Exception ex) {
			Log.e(TAG, "json serialize error:", ex);
		}		
	}
	

}
