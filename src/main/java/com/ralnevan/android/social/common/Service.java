package com.ralnevan.android.social.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

/**
 * This class provides functionality around all things Service.
 */
public final class Service {

	/**
	 * Sent as the "namespace" field of each request; the receiving side matches on this exact
	 * text.
	 */
	private static final String NAMESPACE = "Social.Common.Service";
	private static final String TAG = "Service";

	/**
	 * Callback on completion of displaying a dialog.
	 */
	public interface OnDialogComplete {

		/**
		 * OnDialogComplete callback when the dialog is dismissed.
		 */
		void onDismiss();
	}

	/**
	 * Callback on completion of returning a list of invited invitable friends.
	 */
	public interface OnFriendPickerComplete {

		/**
		 * OnFriendPickerComplete callback when the user selected sending
		 * invites to a list of specified friends.
		 * 
		 * @param selectedFriends
		 *            - list of selected friends to send invitations to
		 */
		void onInviteSent(ArrayList<String> selectedFriends);

		/**
		 * OnFriendPickerComplete callback when the user selected a list of
		 * invitable friends.
		 * 
		 * @param selectedFriends
		 *            - list of selected friends
		 */
		void onPicked(ArrayList<String> selectedFriends);

		/**
		 * OnFriendPickerComplete callback when the friend picker is dismissed.
		 */
		void onDismiss();
	}

	/**
	 * Open the user profile for a user.
	 * 
	 * @param friendId
	 *            - The user's Ralnevan id; null is sent as an empty string.
	 * @param onComplete
	 *            - OnDialogComplete callback that is triggered when the Ralnevan
	 *            webview is dismissed.
	 */
	public static void openUserProfile(String friendId, final OnDialogComplete onComplete) {
		// push onComplete onto the queue.
		int callbackID = CallbackRegistry.getInstance().push(onComplete);
		// put with a null value would drop the key, so null is sent as "" and user_id is always
		// present.
		if (friendId == null) {
			friendId = "";
		}
		try {
			// construct the request object to be serialized into json
			JSONObject requestObject = new JSONObject();
			// catchers need to check the branch that is marked with the
			// namespace tag and invoke it.
			requestObject.put("request_id", Integer.toString(callbackID));
			requestObject.put("namespace", Service.NAMESPACE);
			requestObject.put("method",
					JNIProxy.SocialAPIs.COMMON_SERVICE_OPEN_USER_PROFILE
							.ordinal());
			requestObject.put("user_id", friendId);
			// serialize json object and send the json string back to catcher
			MLog.v(TAG, "sending social api request:" + requestObject.toString());
			JNIProxy.sendSocialAPIRequest(requestObject.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * Open the invite friend picker.
	 * 
	 * @param maxFriendsToSelect
	 *            - The max number of friends to be selected.
	 * @param onComplete
	 *            - The OnFriendPickerComplete callback that receives the
	 *            picker's result.
	 */
	public static void openFriendPicker(final int maxFriendsToSelect, final OnFriendPickerComplete onComplete) {
		// push onComplete onto the queue.
		int callbackID = CallbackRegistry.getInstance().push(onComplete);
		try {
			// construct the request object to be serialized into json
			JSONObject requestObject = new JSONObject();
			// catchers need to check the branch that is marked with the
			// namespace tag and invoke it.
			requestObject.put("request_id", Integer.toString(callbackID));
			requestObject.put("namespace", Service.NAMESPACE);
			requestObject.put("method",
					JNIProxy.SocialAPIs.COMMON_SERVICE_OPEN_FRIEND_PICKER
							.ordinal());
			// Passed through as given; no range check happens on this side.
			requestObject.put("max_friends", maxFriendsToSelect);
			// serialize json object and send the json string back to catcher
			MLog.v(TAG, "sending social api request:" + requestObject.toString());
			JNIProxy.sendSocialAPIRequest(requestObject.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * Show the bank ui.
	 * 
	 * @param onComplete
	 *            - OnDialogComplete callback that is triggered when the bank ui
	 *            dialog is dismissed.
	 */
	public static void showBankUi(final OnDialogComplete onComplete) {
		// push onComplete onto the queue.
		int callbackID = CallbackRegistry.getInstance().push(onComplete);
		try {
			// construct the request object to be serialized into json
			JSONObject requestObject = new JSONObject();
			// catchers need to check the branch that is marked with the
			// namespace tag and invoke it.
			requestObject.put("request_id", Integer.toString(callbackID));
			requestObject.put("namespace", Service.NAMESPACE);
			requestObject.put("method",
					JNIProxy.SocialAPIs.COMMON_SERVICE_SHOW_BANK_UI.ordinal());
			// serialize json object and send the json string back to catcher
			MLog.v(TAG, "sending social api request:" + requestObject.toString());
			JNIProxy.sendSocialAPIRequest(requestObject.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}
	
	/**
	 * Unlike the methods above, this opens the dashboard directly instead of going through
	 * JNIProxy, and the dismissal arrives as a local broadcast.
	 */
	private static void showBankUiWithDashboard(final OnDialogComplete onComplete) {
		try {
			// A fresh id per call lets the receiver tell this dashboard's dismissal apart from
			// others sharing the same broadcast action.
			final String responseId = UUID.randomUUID().toString();

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(RalnevanDashboardActivity.getBroadcastAction());
			BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String returnedResponseId = intent.getStringExtra("response_id");
					// only react to the dashboard launched by this call
					if (responseId.equals(returnedResponseId)) {
						onComplete.onDismiss();
					}
				}
			};

			Activity currentActivity = ActivityStorage.getInstance().getCurrent();
			// The receiver is registered before startActivity, so a dismissal cannot be broadcast
			// before anyone listens. LocalBroadcastManager delivers only in-process broadcasts.
			LocalBroadcastManager.getInstance(currentActivity.getApplicationContext()).registerReceiver(
					broadcastReceiver, intentFilter);

			Intent intent = new Intent();
			// The path and query differ by platform. For example, non-KR gives web url +
			// "/_coin_t?app_id=<id>&location=500", and KR gives web url +
			// "/_coin_callback?code=APP&app_id=<id>&location=500".
			String coinUrl = "/_coin_t";
			if (Platform.isKR()) {
				coinUrl = "/_coin_callback";
			}
			String url = ServerConfig.getInstance().getWebUrl() + coinUrl + "?";
			if (Platform.isKR()) {
				url += "code=APP&";
			}
			url += "app_id=" + Platform.getInstance().getAppId();
			url += "&location=500";

			intent.putExtra("response_id", responseId);
			intent.putExtra("default_url", url);
			intent.setClass(currentActivity, RalnevanDashboardActivity.class);
			currentActivity.startActivity(intent);
		} catch (SDKException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Get the Balance Button.
	 * 
	 * @param rect
	 *            - the rect you want this balance button to be displayed
	 * @return The BalanceButton instance.
	 */
	public static BalanceButton getBalanceButton(Rect rect) {
		// A null rect is replaced by an empty Rect, with all edges 0.
		if (rect == null) {
			rect = new Rect();
		}

		BalanceButton button = null;

		Ralnevan.Region currentRegion = null;
		// If the region cannot be read, null is returned, so callers must handle a null button.
		try {
			currentRegion = ServerConfig.getInstance().getRegion();
		} catch (SDKException e) {
			MLog.e(TAG, "getBalanceButton error:", e);
			return null;
		}
		Context context = ActivityStorage.getInstance().getCurrent();
		// The JP and KR regions both build a JPBalanceButton; any other region gets null.
		switch (currentRegion) {
		case JP:
			button = new JPBalanceButton(context);
			break;
		case KR:
			button = new JPBalanceButton(context);
			break;
		default:
			return null;
		}
		button.initialize(rect);
		return button;
	}

	/**
	 * Get the Balance Button Image.
	 * 
	 * @param rect
	 *            - the rect you want this balance button to be displayed
	 * @return The Balance Button image instance.
	 */
	public static Bitmap getBalanceImage(Rect rect) {
		// This is the same null-rect and region handling as getBalanceButton, but only the
		// initialized button's image is returned. The button itself is not handed out.
		if (rect == null) {
			rect = new Rect();
		}

		BalanceButton button = null;

		Ralnevan.Region currentRegion = null;
		// If the region lookup fails, this returns a null image.
		try {
			currentRegion = ServerConfig.getInstance().getRegion();
		} catch (SDKException e) {
			MLog.e(TAG, "getBalanceButton error:", e);
			return null;
		}
		Context context = ActivityStorage.getInstance().getCurrent();
		switch (currentRegion) {
		case JP:
			button = new JPBalanceButton(context);
			break;
		case KR:
			button = new JPBalanceButton(context);
			break;
		default:
			return null;
		}
		button.initialize(rect);
		return button.getImage();
	}
	
	/**
	 * Open the portal app.
	 * 
	 * @param onComplete
	 *            - The OnDialogComplete callback for this request.
	 */
	public static void launchPortalApp(final OnDialogComplete onComplete) {
		// push onComplete onto the queue.
		int callbackID = CallbackRegistry.getInstance().push(onComplete);
		try {
			// construct the request object to be serialized into json
			JSONObject requestObject = new JSONObject();
			// catchers need to check the branch that is marked with the
			// namespace tag and invoke it.
			requestObject.put("request_id", Integer.toString(callbackID));
			requestObject.put("namespace", Service.NAMESPACE);
			requestObject.put(
					"method",
					JNIProxy.SocialAPIs.COMMON_SERVICE_LAUNCH_PORTAL_APP
							.ordinal());
			// serialize json object and send the json string back to catcher
			MLog.v(TAG, "sending social api request:" + requestObject.toString());
			JNIProxy.sendSocialAPIRequest(requestObject.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}
}
