/*
 * Checks that the social API wrappers serialise each call into a JSON request in
 * JNIProxy.socialRequests, with namespace, method ordinal and a request_id under which
 * CallbackRegistry keeps the caller's callback. The callback helper builds a dynamic proxy for any
 * callback interface and records each call into calls, which is how the tests see local error
 * answers. The People test shows that missing ids are answered with a 400 error and send no
 * request. Two more tests cover the JP balance button and C2DM: registration, notifications posted
 * when no activity is current, and payloads passed to the listener when an activity is current.
 */
package com.ralnevan.android;

import static com.ralnevan.android.RalnevanTest.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.CallbackRegistry;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.soldelin.am_db.g13000126.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /**
     * Starts empty in each test, since JUnit makes a new instance of the class for every test
     * method.
     */
    private final List<String> calls = new ArrayList<String>();

    /** A callback of the given interface that records the calls it gets. */
    @SuppressWarnings("unchecked")
    private <T> T callback(Class<T> type) {
        // One proxy class serves every callback interface, so the tests need no hand-written
        // callbacks.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object methods are answered here rather than recorded: equals compares identity,
                // hashCode is 0 and toString is "callback", so registry lookups and assertSame
                // work.
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "callback";
            }
            // Records the method name plus its last argument, e.g. "onError Error code[400]..."; a
            // call with no arguments records only the name.
            calls.add(method.getName() + (args == null ? "" : " " + args[args.length - 1]));
            // null suits the void callback methods this proxy implements.
            return null;
        });
    }

    /** The last social request, after checking its routing fields and its registered callback. */
    private static JSONObject sent(String namespace, JNIProxy.SocialAPIs method, Object callback) throws Exception {
        // Reads only the newest request, so it must run right after the call being checked.
        JSONObject json = new JSONObject(JNIProxy.socialRequests.get(JNIProxy.socialRequests.size() - 1));
        assertEquals(namespace, json.getString("namespace"));
        assertEquals(method.ordinal(), json.getInt("method"));
        // The callback must be the very object stored under the request's id, so the core's answer
        // can reach it.
        assertSame(callback, CallbackRegistry.getInstance().get(json.getString("request_id")));
        return json;
    }

    @Test
    public void leaderboardRequestsReachTheCore() throws Exception {
        String ns = "Social.Common.Leaderboard";
        Leaderboard.OnGetLeaderboardComplete one = callback(Leaderboard.OnGetLeaderboardComplete.class);
        // A null field list still sends fields: here 12 names.
        Leaderboard.getLeaderboard("L1", null, one);
        JSONObject json = sent(ns, JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_LEADERBOARD, one);
        assertEquals("L1", json.getString("leaderboardId"));
        assertEquals(12, json.getJSONArray("fields").length());

        Leaderboard.OnGetLeaderboardsComplete many = callback(Leaderboard.OnGetLeaderboardsComplete.class);
        // Ids keep their order, and fields are sent by their lowercase names, such as "title".
        Leaderboard.getLeaderboards(new ArrayList<String>(List.of("L1", "L2")), new Leaderboard.Field[] { Leaderboard.Field.TITLE }, many);
        json = sent(ns, JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_LEADERBOARDS, many);
        assertEquals("[\"L1\",\"L2\"]", json.getJSONArray("leaderboardId").toString());
        assertEquals("[\"title\"]", json.getJSONArray("fields").toString());

        Leaderboard.OnGetAllLeaderboardsComplete all = callback(Leaderboard.OnGetAllLeaderboardsComplete.class);
        Leaderboard.getAllLeaderboards(new Leaderboard.Field[0], all);
        // An empty array stays empty, unlike null, which expands to the default list.
        assertEquals(0, sent(ns, JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS, all).getJSONArray("fields").length());

        // Paging is sent as start and count in that order, e.g. start 11 and count 10 give
        // {"start":11,"count":10}.
        PagingOption option = new PagingOption();
        option.start = 11;
        option.count = 10;
        Leaderboard.OnGetTopScoresListComplete top = callback(Leaderboard.OnGetTopScoresListComplete.class);
        Leaderboard.getTopScoresList("L1", null, option, top);
        assertEquals("{\"start\":11,\"count\":10}",
                sent(ns, JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_TOP_SCORES_LIST, top).getJSONObject("options").toString());
        Leaderboard.OnGetFriendsScoresListComplete friends = callback(Leaderboard.OnGetFriendsScoresListComplete.class);
        Leaderboard.getFriendsScoresList("L1", null, option, friends);
        sent(ns, JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST, friends);

        Leaderboard.OnGetScoreComplete score = callback(Leaderboard.OnGetScoreComplete.class);
        Leaderboard.getScore("L1", "U1", new Leaderboard.Field[] { Leaderboard.Field.RANK }, score);
        assertEquals("U1", sent(ns, JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_SCORE, score).getString("userId"));
        Leaderboard.OnUpdateCurrentUserScoreComplete update = callback(Leaderboard.OnUpdateCurrentUserScoreComplete.class);
        Leaderboard.updateCurrentUserScore("L1", 12.5, update);
        assertEquals(12.5, sent(ns, JNIProxy.SocialAPIs.COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE, update).getDouble("value"), 0);
        Leaderboard.OnDeleteCurrentUserScoreComplete delete = callback(Leaderboard.OnDeleteCurrentUserScoreComplete.class);
        Leaderboard.deleteCurrentUserScore("L1", delete);
        sent(ns, JNIProxy.SocialAPIs.COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE, delete);

        int count = JNIProxy.socialRequests.size();
        // A null id list sends nothing, so the request count stays the same.
        Leaderboard.getLeaderboards(null, null, many);
        assertEquals(count, JNIProxy.socialRequests.size());
    }

    @Test
    public void peopleRequestsReachTheCoreAndMissingIdsAnswer400() throws Exception {
        String ns = "Social.Common.People";
        People.OnGetUserComplete user = callback(People.OnGetUserComplete.class);
        // Null fields on the current user default to id, nickname and thumbnailUrl.
        People.getCurrentUser(null, user);
        assertEquals("[\"id\",\"nickname\",\"thumbnailUrl\"]",
                sent(ns, JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_CURRENT_USER, user).getJSONArray("fields").toString());
        People.getUser("U1", new User.Field[] { User.Field.NICKNAME }, user);
        JSONObject json = sent(ns, JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_USER, user);
        assertEquals("U1", json.getString("user_id"));
        assertEquals("[\"nickname\"]", json.getJSONArray("fields").toString());

        People.OnGetUsersComplete users = callback(People.OnGetUsersComplete.class);
        People.getUsers(new ArrayList<String>(List.of("U1", "U2")), null, users);
        assertEquals("[\"U1\",\"U2\"]", sent(ns, JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_USERS, users).getJSONArray("user_ids").toString());
        People.getFriends("U1", null, null, users);
        // With no paging option, friends are asked for with start 1 and count 0.
        assertEquals("{\"start\":1,\"count\":0}", sent(ns, JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_FRIENDS, users).getJSONObject("options").toString());
        PagingOption option = new PagingOption();
        option.start = 5;
        option.count = 20;
        People.getFriendsWithGame("U1", null, option, users);
        assertEquals(5, sent(ns, JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_FRIENDS_WITH_GAME, users).getJSONObject("options").getInt("start"));

        // Each of the five calls below lacks ids: none reaches the core, and each callback gets
        // onError with code 400 before the call returns.
        int count = JNIProxy.socialRequests.size();
        People.getUser(null, null, user);
        People.getUsers(new ArrayList<String>(), null, users);
        People.getUsers(null, null, users);
        People.getFriends(null, null, null, users);
        People.getFriendsWithGame(null, null, null, users);
        assertEquals(count, JNIProxy.socialRequests.size());
        // Exactly five calls means none of the earlier callbacks was called; only the five error
        // answers were recorded.
        assertEquals(5, calls.size());
        for (String call : calls) {
            assertTrue(call, call.startsWith("onError Error code[400]"));
        }
    }

    @Test
    public void notificationAndServiceRequestsReachTheCore() throws Exception {
        String ns = "Social.Common.RemoteNotification";
        RemoteNotification.OnSendComplete send = callback(RemoteNotification.OnSendComplete.class);
        RemoteNotificationPayload payload = new RemoteNotificationPayload("hello");
        payload.setIconUrl("http://img.example/i.png");
        payload.setSound("chime");
        RemoteNotification.send("U2", payload, send);
        JSONObject json = sent(ns, JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_SEND, send);
        assertEquals("U2", json.getString("recipientId"));
        // The style defaults to "normal", and org.json writes '/' as "\/".
        assertEquals("{\"message\":\"hello\",\"iconUrl\":\"http:\\/\\/img.example\\/i.png\",\"style\":\"normal\",\"sound\":\"chime\"}",
                json.getJSONObject("payload").toString());
        RemoteNotification.OnGetRemoteNotificationsEnabledComplete get = callback(RemoteNotification.OnGetRemoteNotificationsEnabledComplete.class);
        RemoteNotification.getRemoteNotificationsEnabled(get);
        sent(ns, JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED, get);
        RemoteNotification.OnSetRemoteNotificationsEnabledComplete set = callback(RemoteNotification.OnSetRemoteNotificationsEnabledComplete.class);
        RemoteNotification.setRemoteNotificationsEnabled(true, set);
        assertTrue(sent(ns, JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED, set).getBoolean("enabled"));

        ns = "Social.Common.Service";
        Service.OnDialogComplete dialog = callback(Service.OnDialogComplete.class);
        Service.openUserProfile(null, dialog);
        // A null user id goes out as an empty string.
        assertEquals("", sent(ns, JNIProxy.SocialAPIs.COMMON_SERVICE_OPEN_USER_PROFILE, dialog).getString("user_id"));
        Service.OnFriendPickerComplete picker = callback(Service.OnFriendPickerComplete.class);
        Service.openFriendPicker(5, picker);
        assertEquals(5, sent(ns, JNIProxy.SocialAPIs.COMMON_SERVICE_OPEN_FRIEND_PICKER, picker).getInt("max_friends"));
        Service.showBankUi(dialog);
        sent(ns, JNIProxy.SocialAPIs.COMMON_SERVICE_SHOW_BANK_UI, dialog);
        Service.launchPortalApp(dialog);
        sent(ns, JNIProxy.SocialAPIs.COMMON_SERVICE_LAUNCH_PORTAL_APP, dialog);
    }

    @Test
    public void balanceButtonShowsTheCoinsInTheRect() {
        startGame(new Intent());
        // The rectangle sets the bounds: Rect(10, 20, 110, 70) gives width 100, height 50 and left
        // 10.
        BalanceButton button = Service.getBalanceButton(new Rect(10, 20, 110, 70));
        assertTrue(button instanceof JPBalanceButton);
        assertEquals(100, button.getWidth());
        assertEquals(50, button.getHeight());
        assertEquals(10, button.getLeft());
        // The background is a state drawable: coin_blue normally, coin_white when pressed.
        assertEquals(R.drawable.coin_blue, shadowOf(button.getBackground().getCurrent()).getCreatedFromResId());
        button.setPressed(true);
        assertEquals(R.drawable.coin_white, shadowOf(button.getBackground().getCurrent()).getCreatedFromResId());
        // The balance image is a bitmap the size of the rectangle.
        Bitmap image = Service.getBalanceImage(new Rect(0, 0, 64, 32));
        assertEquals(64, image.getWidth());
        assertEquals(32, image.getHeight());

        startGame(new Intent(), Ralnevan.Region.KR);
        // Under KR, a null rectangle gives an image 1 pixel wide, and the button is still the JP
        // kind.
        assertEquals(1, Service.getBalanceImage(null).getWidth());
        assertTrue(Service.getBalanceButton(new Rect(0, 0, 5, 5)) instanceof JPBalanceButton);
    }

    private static Intent message(String style, String iconUrl) {
        // The collapse key "turn" becomes the notification tag that the test looks notifications
        // up by.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Your turn").putExtra("collapseKey", "turn")
                .putExtra("style", style).putExtra("iconUrl", iconUrl).putExtra("extras", "{\"game\":\"G1\"}");
    }

    @Test
    public void c2dmRegistrationAndMessagesEndWhereTheCodeSendsThem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        C2DMBaseReceiver receiver = new C2DMBaseReceiver();
        // A registration answer stores its id; later answers carrying an error or an
        // unregistration leave it as it was.
        receiver.onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "REG1"));
        assertEquals("REG1", C2DMBaseReceiver.getRegistrationId());
        receiver.onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        receiver.onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "x"));
        assertEquals("REG1", C2DMBaseReceiver.getRegistrationId());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no current activity the receiver posts a system notification instead of calling the
        // listener.
        Ralnevan.setCurrentActivity(null);
        receiver.onReceive(app, message("normal", ""));
        // Looked up by the collapse-key tag and the receiver's own notification id.
        Notification plain = shadowOf(manager).getNotification("turn", C2DMBaseReceiver.C2DM_BASE_RECEIVER_NOTIFICATION_ID);
        assertEquals("Your turn", plain.tickerText);
        assertEquals(R.drawable.icon, plain.icon);
        // A normal message without an icon URL does not use the normal custom layout.
        assertTrue(plain.contentView == null || plain.contentView.getLayoutId() != R.layout.notification_normal);
        // Tapping the notification relaunches with the message and extras copied into the intent.
        Intent launch = shadowOf(plain.contentIntent).getSavedIntent();
        assertEquals("Your turn", launch.getStringExtra("message"));
        assertEquals("{\"game\":\"G1\"}", launch.getStringExtra("extras"));
        // The large-icon style always gets its own layout, with or without an icon URL.
        receiver.onReceive(app, message(C2DMBaseReceiver.STYLE_LARGEICON, ""));
        assertEquals(R.layout.notification_largeicon, shadowOf(manager).getNotification("turn", 1).contentView.getLayoutId());
        // A normal message with an icon URL switches to the normal custom layout.
        receiver.onReceive(app, message("normal", "http://127.0.0.1:9/icon.png"));
        assertEquals(R.layout.notification_normal, shadowOf(manager).getNotification("turn", 1).contentView.getLayoutId());

        final List<RemoteNotificationPayload> received = new ArrayList<RemoteNotificationPayload>();
        RemoteNotification.setListener(new RemoteNotification.RemoteNotificationListener() {
            public void handleReceive(Context context, Intent intent) {
                received.add(RemoteNotification.extractPayloadFromIntent(intent));
            }
        });
        // With a current activity the message goes to the listener: no notification is added, and
        // the listener gets the parsed payload.
        Ralnevan.setCurrentActivity(new Activity());
        int posted = shadowOf(manager).size();
        receiver.onReceive(app, message("normal", ""));
        assertEquals(posted, shadowOf(manager).size());
        // toString shows the extras as parsed key and value pairs.
        assertEquals("RemoteNotificationPayload message[Your turn] collapseKey[turn] style[normal] iconUrl[] extras[{game:G1}]",
                received.get(0).toString());

        // With only a message, the style defaults to normal and the extras to an empty map.
        RemoteNotificationPayload defaults = C2DMBaseReceiver.extractPayloadFromIntent(new Intent().putExtra("message", "m"));
        assertEquals(C2DMBaseReceiver.STYLE_NORMAL, defaults.getStyle());
        assertTrue(defaults.getExtras().isEmpty());
        // A JSON round trip keeps every field that toString shows.
        RemoteNotificationPayload copy = new RemoteNotificationPayload(received.get(0).toJsonObject());
        assertEquals(received.get(0).toString(), copy.toString());
        // fromJsonObject resets a missing collapse key to "" but adds the new extras to the old
        // ones, so "game" stays beside "level".
        copy.fromJsonObject(new JSONObject("{\"message\":\"n\",\"extras\":{\"level\":\"2\"}}"));
        assertEquals("", copy.getCollapseKey());
        assertEquals(Map.of("game", "G1", "level", "2"), Map.copyOf(copy.getExtras()));
        // Once fromJsonObject has read JSON without style or collapseKey, toJsonObject leaves out
        // both keys.
        assertFalse(copy.toJsonObject().has("style"));
        assertFalse(copy.toJsonObject().has("collapseKey"));
    }
}
