/*
 * Builds JSON requests for user and friend lookups and hands them as strings to
 * JNIProxy.sendSocialAPIRequest. Each call pushes its callback into CallbackRegistry and stores
 * the returned index, as a decimal string, in request_id. The request also carries the fixed
 * namespace and, as method, the ordinal of a JNIProxy.SocialAPIs constant, so reordering that enum
 * changes the numbers sent. Requested fields come from User.fieldsToJsonArray. Calls that take
 * user ids report a code-400 Error straight to the callback, without sending anything, when the
 * ids are missing.
 */
package com.ralnevan.android.social.common;

import android.util.Log;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * People
 * 
 * Common People APIs 
 * 
 * 
 *
 */
public class People {
	
	private static final String TAG = "People";
	private static final String NAMESPACE = "Social.Common.People";
	
	/////////////////////////////////////////////////
	// Interfaces (callback)
	/////////////////////////////////////////////////

	public interface OnGetUserComplete {
		public void onSuccess( User user );
		public void onError( com.ralnevan.android.Error error );
	}

	public interface OnGetUsersComplete {
		public void onSuccess( ArrayList<User> users, PagingResult result );
		public void onError( com.ralnevan.android.Error error );
	}

	/////////////////////////////////////////////////
	// API
	/////////////////////////////////////////////////
	
	public static void getCurrentUser(User.Field[] fields, OnGetUserComplete onGetUserComplete) {
		// The callback is registered before the request is built, so the index is ready for
		// request_id; if building or sending throws, the error is only logged and the callback is
		// never invoked.
		int idx = CallbackRegistry.getInstance().push(onGetUserComplete);
		
		try {
			JSONObject json = new JSONObject();
			
			// request_id
			json.put("request_id", Integer.toString(idx));
			
			// namespace
			json.put("namespace", NAMESPACE);
			
			// method name
			json.put("method", JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_CURRENT_USER.ordinal());
		
			// fields
			json.put("fields", User.fieldsToJsonArray(fields));
			
			// send
			MLog.v(TAG, "sending social api request:" + json.toString());
			// The method returns nothing; any result has to come back through the registered
			// callback.
			JNIProxy.sendSocialAPIRequest(json.toString());
			
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}

	public static void getUser(String userId, User.Field[] fields, OnGetUserComplete onGetUserComplete) {
		// Only null is rejected; an empty string is sent as is. The 400 Error is delivered on the
		// calling thread before getUser returns, and no callback is registered.
		if(userId == null){
			com.ralnevan.android.Error error = new com.ralnevan.android.Error();

			error.setCode(400);
			error.setDescription("UserID are empty");
			onGetUserComplete.onError(error);
		}else{
			int idx = CallbackRegistry.getInstance().push(onGetUserComplete);
			
			try {
				JSONObject json = new JSONObject();
				
				// request_id
				json.put("request_id", Integer.toString(idx));
				
				// namespace
				json.put("namespace", NAMESPACE);
				
				// method name
				json.put("method", JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_USER.ordinal());
			
				// user id
				json.put("user_id", userId);
	
				// fields
				json.put("fields", User.fieldsToJsonArray(fields));
				
				// send
				MLog.v(TAG, "sending social api request:" + json.toString());
				JNIProxy.sendSocialAPIRequest(json.toString());
				
			} catch (Exception e) {
				Log.e(TAG, "json serialize error:", e);
			}
		}
	}

	public static void getUsers(ArrayList<String> userIds, User.Field[] fields, OnGetUsersComplete onGetUsersComplete) {
		// Unlike getUser, an empty list is also rejected here, with the same 400 code.
		if(userIds == null || userIds.isEmpty()){
			com.ralnevan.android.Error error = new com.ralnevan.android.Error();

			error.setCode(400);
			error.setDescription("UserIDs are empty");
			onGetUsersComplete.onError(error);
		}else{
			int idx = CallbackRegistry.getInstance().push(onGetUsersComplete);
			
			try {
				JSONObject json = new JSONObject();
				
				// User ids array
				JSONArray userIdsArray = new JSONArray();
				// Ids are copied in list order with duplicates kept; for ["a","a","b"] user_ids is
				// ["a","a","b"].
				Iterator<String> ite = userIds.iterator();
				while(ite.hasNext()){
					userIdsArray.put(ite.next());
				}
				
				// request_id
				json.put("request_id", Integer.toString(idx));
				
				// namespace
				json.put("namespace", NAMESPACE);
				
				// method name
				json.put("method", JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_USERS.ordinal());
			
				// user ids
				json.put("user_ids", userIdsArray);
	
				// fields
				json.put("fields", User.fieldsToJsonArray(fields));
				
				// send
				MLog.v(TAG, "sending social api request:" + json.toString());
				JNIProxy.sendSocialAPIRequest(json.toString());
				
			} catch (Exception e) {
				Log.e(TAG, "json serialize error:", e);
			}
		}
	}

	public static void getFriends(String userId, User.Field[] fields, PagingOption option, OnGetUsersComplete onGetFriendsComplete) {
		if(userId == null){
			com.ralnevan.android.Error error = new com.ralnevan.android.Error();

			error.setCode(400);
			error.setDescription("UserID are empty");
			onGetFriendsComplete.onError(error);
		}else{
			// The callback is registered only after the user id check passes, and before the
			// option is normalized.
			int idx = CallbackRegistry.getInstance().push(onGetFriendsComplete);
			
			// Checks option
			if(option == null){			// if not set option, make it
				// A missing option is replaced by a default PagingOption, so the request always
				// has an options object.
				option = new PagingOption();
			}
			// Paging starts at 1: a start of 0 becomes 1, and because the caller's own
			// PagingOption is changed, it still reads 1 after the call; other start values are
			// sent unchanged.
			if(option.start == 0){		// start = 0, modify as start = 1
				option.start = 1;
			}
			try {
				JSONObject json = new JSONObject();
				
				// request_id
				json.put("request_id", Integer.toString(idx));
				
				// namespace
				json.put("namespace", NAMESPACE);
				
				// method name
				json.put("method", JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_FRIENDS.ordinal());
			
				// user id
				json.put("user_id", userId);
	
				// fields
				json.put("fields", User.fieldsToJsonArray(fields));
				
				// options
				json.put("options", option.toJsonObject());
				
				// send
				MLog.v(TAG, "sending social api request:" + json.toString());
				JNIProxy.sendSocialAPIRequest(json.toString());
				
			} catch (Exception e) {
				Log.e(TAG, "json serialize error:", e);
			}
		}
	}
	/**
	 * Same checks, defaults and request shape as getFriends; only the method ordinal differs.
	 */
	public static void getFriendsWithGame(String userId, User.Field[] fields, PagingOption option, OnGetUsersComplete onGetFriendsComplete) {
		if(userId == null){
			com.ralnevan.android.Error error = new com.ralnevan.android.Error();

			error.setCode(400);
			error.setDescription("UserID are empty");
			onGetFriendsComplete.onError(error);
		}else{
			int idx = CallbackRegistry.getInstance().push(onGetFriendsComplete);
			
			// Checks option
			if(option == null){			// if not set option, make it
				option = new PagingOption();
			}
			if(option.start == 0){		// start = 0, modify as start = 1
				option.start = 1;
			}
			try {
				JSONObject json = new JSONObject();
				
				// request_id
				json.put("request_id", Integer.toString(idx));
				
				// namespace
				json.put("namespace", NAMESPACE);
				
				// method name
				json.put("method", JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_FRIENDS_WITH_GAME.ordinal());
			
				// user id
				json.put("user_id", userId);
	
				// fields
				json.put("fields", User.fieldsToJsonArray(fields));
				
				// options
				json.put("options", option.toJsonObject());
				
				// send
				MLog.v(TAG, "sending social api request:" + json.toString());
				JNIProxy.sendSocialAPIRequest(json.toString());
				
			} catch (Exception e) {
				Log.e(TAG, "json serialize error:", e);
			}
		}
	}
}
