package com.ralnevan.android.social.common;

import android.util.Log;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Leaderboards
 * 
 * Common leaderboard APIs 
 * 
 * 
 *
 */
public class Leaderboard {
	
	private static final String TAG = "Leaderboard";	// TAG
	
	/**
	 * Sent as the namespace of every request built in this class.
	 */
	private static final String NAMESPACE = "Social.Common.Leaderboard";
	
	/////////////////////////////////////////////////
	// Interfaces (callback)
	/////////////////////////////////////////////////
	
	/**
	 * Interface for callback of Leaderboard.getLeaderboard  
	 */
	public interface OnGetLeaderboardComplete {
		
		/**
		 * onSuccess
		 * 
		 * Called in case of success  
		 * 
		 * @param leaderboardResponse The response of getLeaderboard
		 */
		public void onSuccess(LeaderboardResponse leaderboardResponse);
		
		/**
		 * onError
		 * 
		 * Called in case of failure  
		 * 
		 * @param error
		 */
		public void onError(com.ralnevan.android.Error error);
	}

	/**
	 * Interface for callback of Leaderboard.getLeaderboards  
	 */
	public interface OnGetLeaderboardsComplete {
		
		/**
		 * onSuccess
		 * 
		 * Called in case of success  
		 * 
		 * @param leaderboardResponses
	 	 * The response of getLeaderboards, in ArrayList<LeaderboardResponse>
		 */
		public void onSuccess(ArrayList<LeaderboardResponse> leaderboardResponses);
		
		/**
		 * onError
		 * 
		 * Called in case of failure  
		 * 
		 * @param error
		 */
		public void onError(com.ralnevan.android.Error error);
	}	

	/**
	 * Interface for callback of Leaderboard.getAllLeaderboards  
	 */
	public interface OnGetAllLeaderboardsComplete {
		
		/**
		 * onSuccess
		 * 
		 * Called in case of success  
		 * 
		 * @param leaderboardResponses
	 	 * The response of getLeaderboards, in ArrayList<LeaderboardResponse>
		 */
		public void onSuccess(ArrayList<LeaderboardResponse> leaderboardResponses);
		
		/**
		 * onError
		 * 
		 * Called in case of failure  
		 * 
		 * @param error
		 */
		public void onError(com.ralnevan.android.Error error);
	}	

	/**
	 * Interface for callback of Leaderboard.getTopScoresList  
	 */
	public interface OnGetTopScoresListComplete {
		
		/**
		 * onSuccess
		 * 
		 * Called in case of success  
		 * 
		 * @param topScores
	 	 * The response of getTopScoresList, in ArrayList<LeaderboardTopScore>
		 */
		public void onSuccess(ArrayList<LeaderboardTopScore> topScores);
		
		/**
		 * onError
		 * 
		 * Called in case of failure  
		 * 
		 * @param error
		 */
		public void onError(com.ralnevan.android.Error error);
	}	

	/**
	 * Interface for callback of Leaderboard.getFriendsScoresList  
	 */
	public interface OnGetFriendsScoresListComplete {
		
		/**
		 * onSuccess
		 * 
		 * Called in case of success  
		 * 
		 * @param topScores
	 	 * The response of getFriendsScoresList, in ArrayList<LeaderboardTopScore>
		 */
		public void onSuccess(ArrayList<LeaderboardTopScore> topScores);
		
		/**
		 * onError
		 * 
		 * Called in case of failure  
		 * 
		 * @param error
		 */
		public void onError(com.ralnevan.android.Error error);
	}	

	/**
	 * Interface for callback of Leaderboard.getScore  
	 */
	public interface OnGetScoreComplete {
		
		/**
		 * onSuccess
		 * 
		 * Called in case of success  
		 * 
		 * @param topScore
	 	 * The response of getScore, in LeaderboardTopScore
		 */
		public void onSuccess(LeaderboardTopScore topScore);
		
		/**
		 * onError
		 * 
		 * Called in case of failure  
		 * 
		 * @param error
		 */
		public void onError(com.ralnevan.android.Error error);
	}	

	/**
	 * Interface for callback of Leaderboard.updateCurrentUserScore  
	 */
	public interface OnUpdateCurrentUserScoreComplete {
		
		/**
		 * onSuccess
		 * 
		 * Called in case of success  
		 * 
		 * @param topScore
	 	 * The response of updateCurrentUserScore, in LeaderboardTopScore
		 */
		public void onSuccess(LeaderboardTopScore topScore);
		
		/**
		 * onError
		 * 
		 * Called in case of failure  
		 * 
		 * @param error
		 */
		public void onError(com.ralnevan.android.Error error);
	}	

	/**
	 * Interface for callback of Leaderboard.deleteCurrentUserScore  
	 */
	public interface OnDeleteCurrentUserScoreComplete {
		
		/**
		 * onSuccess
		 * 
		 * Called in case of success  
		 * 
		 */
		public void onSuccess();
		
		/**
		 * onError
		 * 
		 * Called in case of failure  
		 * 
		 * @param error
		 */
		public void onError(com.ralnevan.android.Error error);
	}	

	/////////////////////////////////////////////////
	// Enums
	/////////////////////////////////////////////////
	
	public enum Field {
		
		ID("id"),
		APP_ID("appId"),
		TITLE("title"),
		FORMAT("scoreFormat"),
		PRECISION("scorePrecision"),
		ICON_URL("iconUrl"),
		ALLOW_LOWER_SCORE("allowLowerScore"),
		REVERSE("reverse"),
		DEFAULT_SCORE("defaultScore"),
		ARCHIVED("archived"),
		PUBLISHED("published"),
		UPDATED("updated"),
		USER_ID("userId"),
		VALUE("value"),
		DISPLAY_VALUE("displayValue"),
		RANK("rank");
		
		public String getKey() {
			return mKey;
		}
		
		private String mKey;
		
		private Field(String key) {
			mKey = key;
		}
	}

	
	/////////////////////////////////////////////////
	// API
	/////////////////////////////////////////////////

	/**
	 * fieldsToJsonArray
	 *  
	 * Builds JSONArray from Field-enumerator arguments
	 * 
	 * @param fields
	 * @return fields in the JSONArray
	 */
	public static JSONArray fieldsToJsonArray(Field[] fields) {
		// A null array selects the leaderboard metadata fields below. The score fields USER_ID,
		// VALUE, DISPLAY_VALUE and RANK are left out. An empty array is not null, so it produces
		// an empty JSON array with no defaults.
		JSONArray fieldsJson = new JSONArray();
		
		if (fields == null) {
			Field allFields[] = {Field.ID, Field.APP_ID, Field.TITLE, 
					Field.FORMAT, Field.PRECISION, Field.ICON_URL, 
					Field.ALLOW_LOWER_SCORE, Field.REVERSE, Field.DEFAULT_SCORE, 
					Field.ARCHIVED, Field.PUBLISHED, Field.UPDATED};
			fields = allFields;
		}
		for (Field field : fields) {
			fieldsJson.put(field.getKey());
		}
		
		return fieldsJson;
	}

	
	/**
	 * arrayListOfStringsToJsonArray
	 *  
	 * Builds JSONArray from ArrayList<String> arguments
	 * 
	 * @param lst
	 * @return fields in the JSONArray
	 */
	public static JSONArray arrayListOfStringsToJsonArray(ArrayList<String> lst) {
		// A null list throws NullPointerException. Inside the API methods that happens within
		// their try block, so it is only logged and no request is sent.
		JSONArray json = new JSONArray();
		for (String str : lst) {
			json.put(str);	
		}			
		
		return json;
	}
	
	/**
	 * getLeaderboard
	 *  
	 * Gets information (metadata) about a leaderboard for given leaderboard identifier
	 * 
	 * @param leaderboardId A string identifier for a leaderboard defined in the System.
	 * @param fields LeaderboardField array as defined in this namespace
	 * @param onGetLeaderboardComplete Callback interface
	 */
	public static void getLeaderboard(String leaderboardId, Field[] fields, OnGetLeaderboardComplete onGetLeaderboardComplete) {
		// The callback is registered before the request is built. Its registry index is sent as
		// request_id in string form, so index 7 goes out as "7".
		int idx = CallbackRegistry.getInstance().push(onGetLeaderboardComplete);
		
		try {
			JSONObject json = new JSONObject();
			
			// request_id
			json.put("request_id", Integer.toString(idx));
			
			// namespace
			json.put("namespace", NAMESPACE);
			
			// method name
			json.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_LEADERBOARD.ordinal());
		
			// leaderboard id
			json.put("leaderboardId", leaderboardId);

			// fields
			json.put("fields", fieldsToJsonArray(fields));

			// send
			MLog.v(TAG, "sending social api request:" + json.toString());
			JNIProxy.sendSocialAPIRequest(json.toString());
			
		} catch (Exception e) {
			// Any failure while building or sending is only logged here. The callback registered
			// above is not notified from this method.
			Log.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * getLeaderboards
	 *  
	 * Gets a collection of leaderboards defined in the system.
	 * 
	 * @param leaderboardIds A collection of string identifier for a leaderboard defined in the system.
	 * @param fields LeaderboardField array as defined in this namespace
	 * @param onGetLeaderboardsComplete Callback interface
	 */
	public static void getLeaderboards(ArrayList<String> leaderboardIds, Field[] fields, OnGetLeaderboardsComplete onGetLeaderboardsComplete) {
		int idx = CallbackRegistry.getInstance().push(onGetLeaderboardsComplete);
		
		try {
			JSONObject json = new JSONObject();
			
			// request_id
			json.put("request_id", Integer.toString(idx));
			
			// namespace
			json.put("namespace", NAMESPACE);
			
			// method name
			json.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_LEADERBOARDS.ordinal());
		
			// leaderboard id
			json.put("leaderboardId", arrayListOfStringsToJsonArray(leaderboardIds));

			// fields
			json.put("fields", fieldsToJsonArray(fields));
			
			// send
			MLog.v(TAG, "sending social api request:" + json.toString());
			JNIProxy.sendSocialAPIRequest(json.toString());
			
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * getAllLeaderboards
	 *  
	 * Gets a collection of leaderboards defined in the system.
	 * Callback will get all leaderboards defined in the system.
	 * 
	 * @param fields LeaderboardField array as defined in this namespace
	 * @param onGetAllLeaderboardsComplete Callback interface
	 */
	public static void getAllLeaderboards(Field[] fields, OnGetAllLeaderboardsComplete onGetAllLeaderboardsComplete) {
		// No leaderboard id is sent; only the field list limits what comes back.
		int idx = CallbackRegistry.getInstance().push(onGetAllLeaderboardsComplete);
		
		try {
			JSONObject json = new JSONObject();
			
			// request_id
			json.put("request_id", Integer.toString(idx));
			
			// namespace
			json.put("namespace", NAMESPACE);
			
			// method name
			json.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS.ordinal());
		
			// fields
			json.put("fields", fieldsToJsonArray(fields));
			
			// send
			MLog.v(TAG, "sending social api request:" + json.toString());
			JNIProxy.sendSocialAPIRequest(json.toString());
			
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}


	/**
	 * getTopScoresList
	 *  
	 * Gets a list of scores for a specific leaderboard and user scope
	 * 
	 * @param leaderboardId A string identifier for a leaderboard defined in the System.
	 * @param fields LeaderboardField array as defined in this namespace
	 * @param onGetTopScoresListComplete Callback interface
	 */
	public static void getTopScoresList(String leaderboardId, Field[] fields, 
			PagingOption option, 
			OnGetTopScoresListComplete onGetTopScoresListComplete) {
		int idx = CallbackRegistry.getInstance().push(onGetTopScoresListComplete);
		
		try {
			JSONObject json = new JSONObject();
			
			// request_id
			json.put("request_id", Integer.toString(idx));
			
			// namespace
			json.put("namespace", NAMESPACE);
			
			// method name
			json.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_TOP_SCORES_LIST.ordinal());
		
			// leaderboard id
			json.put("leaderboardId", leaderboardId);

			// fields
			json.put("fields", fieldsToJsonArray(fields));

			// option
			json.put("options", option.toJsonObject());
			
			// send
			MLog.v(TAG, "sending social api request:" + json.toString());
			JNIProxy.sendSocialAPIRequest(json.toString());
			
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * getFriendsScoresList
	 *  
	 * Gets list of scores for a specific leaderboard and friendlist user scope
	 * 
	 * @param leaderboardId A string identifier for a leaderboard defined in the System.
	 * @param fields LeaderboardField array as defined in this namespace
	 * @param onGetFriendsScoresListComplete Callback interface
	 */
	public static void getFriendsScoresList(String leaderboardId, Field[] fields, PagingOption option, OnGetFriendsScoresListComplete onGetFriendsScoresListComplete) {
		int idx = CallbackRegistry.getInstance().push(onGetFriendsScoresListComplete);
		
		try {
			JSONObject json = new JSONObject();
			
			// request_id
			json.put("request_id", Integer.toString(idx));
			
			// namespace
			json.put("namespace", NAMESPACE);
			
			// method name
			json.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST.ordinal());
		
			// leaderboard id
			json.put("leaderboardId", leaderboardId);

			// fields
			json.put("fields", fieldsToJsonArray(fields));

			// option
			json.put("options", option.toJsonObject());
			
			// send
			MLog.v(TAG, "sending social api request:" + json.toString());
			JNIProxy.sendSocialAPIRequest(json.toString());
			
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * getScore
	 *  
	 * Gets the score for a specific leaderboard and userID
	 * 
	 * @param leaderboardId A string identifier for a leaderboard defined in the System.
	 * @param userId
	 * @param fields LeaderboardField array as defined in this namespace
	 * @param onGetScoreComplete Callback interface
	 */
	public static void getScore(String leaderboardId, String userId, Field[] fields, OnGetScoreComplete onGetScoreComplete) {
		// Both leaderboardId and userId are left out of the request when null, because org.json
		// drops null values.
		int idx = CallbackRegistry.getInstance().push(onGetScoreComplete);
		
		try {
			JSONObject json = new JSONObject();
			
			// request_id
			json.put("request_id", Integer.toString(idx));
			
			// namespace
			json.put("namespace", NAMESPACE);
			
			// method name
			json.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_SCORE.ordinal());
		
			// leaderboard id
			json.put("leaderboardId", leaderboardId);

			// userid
			json.put("userId", userId);

			// fields
			json.put("fields", fieldsToJsonArray(fields));

			// send
			MLog.v(TAG, "sending social api request:" + json.toString());
			JNIProxy.sendSocialAPIRequest(json.toString());
			
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}


	/**
	 * updateCurrentUserScore
	 *  
	 * Gives a new score for current user for a specific leaderboard
	 * 
	 * @param leaderboardId A string identifier for a leaderboard defined in the System.
	 * @param value
	 * @param onUpdateCurrentUserScoreComplete Callback interface
	 */

	public static void updateCurrentUserScore(String leaderboardId, double value, OnUpdateCurrentUserScoreComplete onUpdateCurrentUserScoreComplete) {
		int idx = CallbackRegistry.getInstance().push(onUpdateCurrentUserScoreComplete);
		
		try {
			JSONObject json = new JSONObject();
			
			// request_id
			json.put("request_id", Integer.toString(idx));
			
			// namespace
			json.put("namespace", NAMESPACE);
			
			// method name
			json.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE.ordinal());
		
			// leaderboard id
			json.put("leaderboardId", leaderboardId);

			// value
			json.put("value", value);
			
			// send
			MLog.v(TAG, "sending social api request:" + json.toString());
			JNIProxy.sendSocialAPIRequest(json.toString());
			
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * deleteCurrentUserScore
	 *  
	 * Deletes the current user score for a specific leaderboard.
	 * 
	 * @param leaderboardId A string identifier for a leaderboard defined in the System.
	 * @param onDeleteCurrentUserScoreComplete Callback interface
	 */

	public static void deleteCurrentUserScore(String leaderboardId, OnDeleteCurrentUserScoreComplete onDeleteCurrentUserScoreComplete) {
		// Only the leaderboard id is sent; the current user is not named in the request.
		int idx = CallbackRegistry.getInstance().push(onDeleteCurrentUserScoreComplete);
		
		try {
			JSONObject json = new JSONObject();
			
			// request_id
			json.put("request_id", Integer.toString(idx));
			
			// namespace
			json.put("namespace", NAMESPACE);
			
			// method name
			json.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE.ordinal());
		
			// leaderboard id
			json.put("leaderboardId", leaderboardId);

			// send
			MLog.v(TAG, "sending social api request:" + json.toString());
			JNIProxy.sendSocialAPIRequest(json.toString());
			
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}
}
