/*
 * Records every request as JSON text in a per-entry-point list and acts on a subset: it forwards
 * login, logout and error events to LoginController and Platform, and keeps the host config, the
 * allowed hosts and the user id in static fields. Any other request gets an empty string back.
 * Social requests and ticks are only recorded or counted, and host defaults are built from the
 * region and server mode.
 */
package com.ralnevan.android;

import com.ralnevan.android.utils.CallbackRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Ralnevan native core library (on a device these methods are native). It keeps
 * every request it receives, one list per call, and does only the core's part that the Java
 * layer waits for; the servers' part (social requests, login by name and password) is kept, not
 * answered.
 */
public class JNIProxy {
    public enum NativeFunctions {
        REQUEST_INITIALIZE,
        IS_DEBUG_BUILD,
        CHECK_LOGIN_STATUS,
        SHOW_LOGIN_DIALOG,
        SHOW_LOGOUT_DIALOG,
        LOGIN_WITH_USERNAME_AND_PASSWORD,
        LOGIN_DIALOG_ON_CANCEL,
        LOGIN_DIALOG_ON_ERROR,
        SET_HOST_CONFIG,
        GET_HOST_CONFIG
    }

    public enum JPLoginFunctions {
        ON_LOGIN_REQUIRED,
        PARSE_CREDENTIALS_INFO,
        PARSE_APP_INFO,
        PARSE_ALLOWED_HOSTS,
        IS_ALLOWED_HOST,
        SET_USER_ID,
        ON_TOKEN_UPDATED,
        DELETE_USER_SESSION
    }

    public enum SocialAPIs {
        COMMON_LEADERBOARD_GET_LEADERBOARD,
        COMMON_LEADERBOARD_GET_LEADERBOARDS,
        COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS,
        COMMON_LEADERBOARD_GET_TOP_SCORES_LIST,
        COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST,
        COMMON_LEADERBOARD_GET_SCORE,
        COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE,
        COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE,
        COMMON_PEOPLE_GET_CURRENT_USER,
        COMMON_PEOPLE_GET_USER,
        COMMON_PEOPLE_GET_USERS,
        COMMON_PEOPLE_GET_FRIENDS,
        COMMON_PEOPLE_GET_FRIENDS_WITH_GAME,
        COMMON_REMOTENOTIFICATION_SEND,
        COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED,
        COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED,
        COMMON_REMOTENOTIFICATION_UPDATE_TOKEN,
        COMMON_SERVICE_OPEN_USER_PROFILE,
        COMMON_SERVICE_OPEN_FRIEND_PICKER,
        COMMON_SERVICE_SHOW_BANK_UI,
        COMMON_SERVICE_LAUNCH_PORTAL_APP
    }

    /** The requests received by callNative, callNativeJPLogin and sendSocialAPIRequest, as JSON text. */
    public static final List<String> nativeRequests = new ArrayList<String>();
    public static final List<String> jpLoginRequests = new ArrayList<String>();
    public static final List<String> socialRequests = new ArrayList<String>();
    /** How often the core was ticked. */
    public static int ticks = 0;

    private static int sRegion;
    private static int sServerMode;
    private static JSONObject sHostConfig = null;
    private static final HashSet<String> sAllowedHosts = new HashSet<String>();
    private static String sUserId = "";

    public static String callNative(String json) {
        try {
            nativeRequests.add(json);
            JSONObject args = new JSONObject(json);
            switch (NativeFunctions.values()[args.getInt("method")]) {
            case REQUEST_INITIALIZE:
                sRegion = args.getInt("region");
                sServerMode = args.getInt("server_mode");
                LoginController.getInstance().setConsumerInfo(args.getString("consumer_key"), args.getString("consumer_secret"));
                break;
            case IS_DEBUG_BUILD:
                return "false";
            case CHECK_LOGIN_STATUS:
                LoginController.getInstance().checkLoginStatus();
                break;
            case SHOW_LOGIN_DIALOG:
                LoginController.getInstance().showLoginDialog();
                break;
            case SHOW_LOGOUT_DIALOG:
                LoginController.getInstance().logout();
                ((Ralnevan.OnLogoutComplete) CallbackRegistry.getInstance().pop(args.getString("request_id"))).onSuccess();
                break;
            case LOGIN_DIALOG_ON_CANCEL:
                Platform.getInstance().onLoginCancel();
                break;
            case LOGIN_DIALOG_ON_ERROR:
                JSONObject errorJson = args.getJSONObject("error");
                Error error = new Error();
                error.setCode(errorJson.getInt("code"));
                error.setDescription(errorJson.getString("description"));
                Platform.getInstance().onLoginError(error);
                break;
            case SET_HOST_CONFIG:
                sHostConfig = new JSONObject(args.getString("config"));
                break;
            case GET_HOST_CONFIG:
                return hostConfig().toString();
            default:
                break;
            }
            return "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String callNativeJPLogin(String json) {
        try {
            jpLoginRequests.add(json);
            JSONObject args = new JSONObject(json);
            switch (JPLoginFunctions.values()[args.getInt("method")]) {
            case ON_LOGIN_REQUIRED:
                Platform.getInstance().onLoginRequired();
                break;
            case PARSE_CREDENTIALS_INFO:
                JSONObject credentials = new JSONObject(args.getString("credentials_info"));
                LoginController.getInstance().setAuthToken(credentials.getString("oauth_token"),
                        credentials.getString("oauth_token_secret"), credentials.optInt("oauth_expires_in", 3600));
                break;
            case PARSE_ALLOWED_HOSTS:
                JSONArray hosts = new JSONArray(args.getString("allowed_hosts"));
                for (int i = 0; i < hosts.length(); i++) {
                    sAllowedHosts.add(hosts.getString(i));
                }
                break;
            case IS_ALLOWED_HOST:
                return Boolean.toString(sAllowedHosts.contains(args.optString("host")));
            case SET_USER_ID:
                sUserId = args.getString("user_id");
                break;
            case ON_TOKEN_UPDATED:
                LoginController.getInstance().setAuthToken(args.getString("token"), args.getString("token_secret"), args.getInt("expires_in"));
                Platform.getInstance().onLoginComplete(sUserId);
                break;
            case DELETE_USER_SESSION:
                sUserId = "";
                break;
            default:
                break;
            }
            return "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void sendSocialAPIRequest(String json) {
        socialRequests.add(json);
    }

    public static void tick() {
        ticks++;
    }

    public static String getTextJp(String key) {
        return key;
    }

    /**
     * The hosts set by SET_HOST_CONFIG, else the defaults of the region and server mode.
     */
    private static JSONObject hostConfig() throws Exception {
        if (sHostConfig != null) {
            return sHostConfig;
        }
        String region = Ralnevan.Region.fromInt(sRegion).toString().toLowerCase();
        String prefix = Ralnevan.ServerMode.fromInt(sServerMode) == Ralnevan.ServerMode.SANDBOX ? "sb-" : "";
        JSONObject config = new JSONObject();
        config.put("webHost", prefix + region + ".ralnevan.example");
        config.put("iabApiUrl", "https://" + prefix + "iab-" + region + ".ralnevan.example/iab");
        return config;
    }
}
