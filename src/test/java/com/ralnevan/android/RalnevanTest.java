/*
 * Shared fixtures and tests for the SDK's own entry points. startGame builds the game's activity,
 * resets the shared event and request lists and initialises the SDK; the other test classes use it
 * and the helpers here through static imports. LISTENER turns platform callbacks into strings in
 * events, sent finds a recorded core request by method, and loginDialog reaches the JP login
 * dialog by reflection. The tests cover initialisation, username login, ticking across the
 * lifecycle, SSO on resume, the splash screen, activity tracking and the enum conversions.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnevan.android.jp.JPLoginController;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.soldelin.am_db.g13000126.R;
import kr.soldelin.am_db.g13000126.Views;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Ralnevan's own calls as the game makes them; the native core is the JNIProxy stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RalnevanTest {
    /**
     * Static so the listener can write to it; tests compare it with whole lists, so order and
     * duplicates matter.
     */
    static final List<String> events = new ArrayList<String>();

    /**
     * One shared instance lets startGame remove it by identity before adding it again.
     */
    static final Ralnevan.PlatformListener LISTENER = new Ralnevan.PlatformListener() {
        public void onSplashComplete() {
            events.add("splash complete");
        }

        public void onLoginComplete(String userId) {
            events.add("login complete " + userId);
        }

        public void onLoginCancel() {
            events.add("login cancel");
        }

        public void onLoginError(Error error) {
            events.add("login error " + error);
        }

        public void onLoginRequired() {
            events.add("login required");
        }
    };

    /** Starts the game's activity and initialises the SDK, as the game does. */
    static Activity startGame(Intent intent) {
        return startGame(intent, Ralnevan.Region.JP);
    }

    static Activity startGame(Intent intent, Ralnevan.Region region) {
        // setup() drives the activity through create, start and resume, so it is a live activity
        // when the SDK gets it.
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup().get();
        // The lists are cleared before initialize, so requests sent during initialisation, such as
        // REQUEST_INITIALIZE, stay for the tests to read.
        events.clear();
        JNIProxy.nativeRequests.clear();
        JNIProxy.jpLoginRequests.clear();
        JNIProxy.socialRequests.clear();
        // Removing before adding keeps the listener registered once, however often startGame runs
        // in a test; otherwise each event could be recorded once per registration.
        Ralnevan.removePlatformListener(LISTENER);
        Ralnevan.addPlatformListener(LISTENER);
        // Registers the layout and drawables the SDK uses for the splash screen, the close button
        // and the balance button.
        Ralnevan.registerResources(R.layout.splash, R.drawable.close_button, R.drawable.coin_blue, R.drawable.coin_white);
        // These consumer key and secret are the values signedParams uses to check signatures.
        Ralnevan.initialize(region, Ralnevan.ServerMode.SANDBOX, "CKEY", "CSECRET", "12345", activity);
        return activity;
    }

    static JSONObject sent(List<String> requests, Enum<?> method) throws Exception {
        // Scans from the newest entry, so the latest matching request wins.
        for (int i = requests.size() - 1; i >= 0; i--) {
            JSONObject json = new JSONObject(requests.get(i));
            // Only the ordinal is compared, so enums of different types with the same ordinal
            // match alike; the list passed in is what tells them apart.
            if (json.getInt("method") == method.ordinal()) {
                return json;
            }
        }
        // Fails the test and lists what was sent, which helps when a request is missing.
        throw new AssertionError("no " + method + " in " + requests);
    }

    static Dialog loginDialog() throws Exception {
        // The private field is read off LoginController.getInstance(); that instance must be a
        // JPLoginController, or get throws IllegalArgumentException.
        Field dialog = JPLoginController.class.getDeclaredField("mLoginDialog");
        dialog.setAccessible(true);
        // Idles first so a dialog creation or show posted to the main looper has happened before
        // the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (Dialog) dialog.get(LoginController.getInstance());
    }

    static WebView loginPage() throws Exception {
        // The login page is the WebView that Views.find returns from the dialog's view tree.
        return Views.find(loginDialog().getWindow().getDecorView(), WebView.class);
    }

    @Test
    public void initializeSendsTheRequestRegistersC2dmAndRefusesOtherRegions() throws Exception {
        Activity activity = startGame(new Intent());
        assertTrue(Ralnevan.isInitialized());
        assertSame(activity, Ralnevan.getCurrentActivity());
        JSONObject init = sent(JNIProxy.nativeRequests, JNIProxy.NativeFunctions.REQUEST_INITIALIZE);
        assertEquals(Ralnevan.Region.JP.ordinal(), init.getInt("region"));
        assertEquals(0, init.getInt("server_mode"));
        assertEquals("CKEY", init.getString("consumer_key"));
        assertEquals("CSECRET", init.getString("consumer_secret"));
        assertEquals("12345", init.getString("app_id"));
        // Only the presence of the carrier is checked, since its value depends on the device.
        assertTrue(init.has("carrier"));
        assertEquals("CKEY", LoginController.getInstance().getCredentials().getConsumerKey());
        assertEquals("sb-jp.ralnevan.example", ServerConfig.getInstance().getWebHost());

        // Initialisation asks for a C2DM registration by starting a service with the sandbox
        // sender.
        Intent registration = shadowOf(activity).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", registration.getAction());
        assertEquals("com.google.android.gsf", registration.getPackage());
        assertEquals("jp-sandbox-sender@mail.example", registration.getStringExtra("sender"));

        // Cleared so the size check below counts only what the US call sends.
        JNIProxy.nativeRequests.clear();
        Activity usGame = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // A US initialisation is refused: the current activity stays the JP one, and the core gets
        // only an IS_DEBUG_BUILD request.
        Ralnevan.initialize(Ralnevan.Region.US, Ralnevan.ServerMode.PRODUCTION, "CKEY", "CSECRET", "12345", usGame);
        assertSame(activity, Ralnevan.getCurrentActivity());
        assertEquals(1, JNIProxy.nativeRequests.size());
        sent(JNIProxy.nativeRequests, JNIProxy.NativeFunctions.IS_DEBUG_BUILD);
    }

    @Test
    public void loginByNameAndPasswordReachesTheCore() throws Exception {
        startGame(new Intent());
        Ralnevan.loginWithUsernameAndPassword("taro", "pw");
        JSONObject login = sent(JNIProxy.nativeRequests, JNIProxy.NativeFunctions.LOGIN_WITH_USERNAME_AND_PASSWORD);
        assertEquals("taro", login.getString("username"));
        assertEquals("pw", login.getString("password"));
    }

    @Test
    public void tickingFollowsTheLifecycle() {
        startGame(new Intent());
        int ticks = JNIProxy.ticks;
        Ralnevan.tick();
        assertEquals(ticks + 1, JNIProxy.ticks);
        Ralnevan.registerTick();
        // idleFor moves Robolectric's clock 200 ms, so ticks re-posted by registerTick run several
        // times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(JNIProxy.ticks > ticks + 3);

        // Pausing stops the tick loop: the count stays the same over the next 200 ms.
        Ralnevan.onPause();
        assertTrue(Ralnevan.isRootActivityPaused());
        ticks = JNIProxy.ticks;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ticks, JNIProxy.ticks);
        Ralnevan.onResume();
        assertFalse(Ralnevan.isRootActivityPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(JNIProxy.ticks > ticks);

        // Stopping also marks the root activity paused, and onRestart resumes ticking.
        Ralnevan.onStop();
        assertTrue(Ralnevan.isRootActivityPaused());
        ticks = JNIProxy.ticks;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ticks, JNIProxy.ticks);
        Ralnevan.onRestart();
        assertFalse(Ralnevan.isRootActivityPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(JNIProxy.ticks > ticks);
        // Leaves the loop stopped, so ticks do not run on into later tests.
        Ralnevan.onPause();
    }

    @Test
    public void resumeWithAnSsoUriLogsInByItsToken() throws Exception {
        // The launch intent carries an SSO URI; only its token is used, and the extra "x=y" is
        // dropped from the page URL.
        Activity game = startGame(new Intent().putExtra("uri", "ralnevan-jp://sso?token=TK1&x=y"));
        Ralnevan.onResume();
        // The SSO end page gets the token from the URI.
        assertEquals("https://sb-jp.ralnevan.example/_lg?sso=end&token=TK1", shadowOf(loginPage()).getLastLoadedUrl());
        assertTrue(loginDialog().isShowing());
        Ralnevan.onPause();
        // Pausing removes the uri extra from the intent, so the same token is not used twice.
        assertFalse("a later resume does not log in by the same token again", game.getIntent().hasExtra("uri"));
    }

    @Test
    public void splashShowsOnInitializeAndCompletes() {
        Activity activity = startGame(new Intent());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The splash screen is the last child added to the content view.
        View splash = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertFalse(events.contains("splash complete"));
        // After 2000 ms of Robolectric clock the splash has completed and reported one event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(List.of("splash complete"), events);
        Ralnevan.hideSplashScreen();
        // Hiding sets the view INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, splash.getVisibility());
    }

    @Test
    public void marketCodeActivitiesAndConversions() {
        Activity activity = startGame(new Intent());
        assertEquals(Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET, Ralnevan.getMarketCode());
        assertEquals("1.0.0", Ralnevan.getSdkVersion());
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        Ralnevan.pushActivity(second);
        assertSame(second, Ralnevan.getCurrentActivity());
        // Popping an activity that is not on top leaves the top one current.
        Ralnevan.popActivity(activity);
        assertSame(second, Ralnevan.getCurrentActivity());
        Ralnevan.popActivity(second);
        assertSame(activity, Ralnevan.getCurrentActivity());
        // setCurrentActivity replaces the current activity directly; the next line puts the game
        // back for later calls.
        Ralnevan.setCurrentActivity(second);
        assertNotSame(activity, Ralnevan.getCurrentActivity());
        Ralnevan.setCurrentActivity(activity);

        // Surrounding spaces do not stop a match, and unknown strings and null fall back to
        // RALNEVAN.
        assertEquals(Ralnevan.MarketCode.SK_TSTORE, Ralnevan.MarketCode.fromString(" TStore "));
        assertEquals(Ralnevan.MarketCode.RALNEVAN, Ralnevan.MarketCode.fromString("other"));
        assertEquals(Ralnevan.MarketCode.RALNEVAN, Ralnevan.MarketCode.fromString(null));
        assertEquals("daum_dena", Ralnevan.MarketCode.DAUM_DENA.toString());
        assertEquals(Ralnevan.Region.KR, Ralnevan.Region.fromInt(3));
        assertEquals(Ralnevan.Region.JP, Ralnevan.Region.fromInt(9));
        // "CN" matches but "cn" gives JP, so matching is case-sensitive with JP as the fallback.
        assertEquals(Ralnevan.Region.CN, Ralnevan.Region.fromString("CN"));
        assertEquals(Ralnevan.Region.JP, Ralnevan.Region.fromString("cn"));
        // Values 2 to 6 map to RESERVED0 to RESERVED4, 7 gives UNKNOWN, and UNKNOWN maps back to
        // -1.
        assertEquals(Ralnevan.ServerMode.RESERVED0, Ralnevan.ServerMode.fromInt(2));
        assertEquals(Ralnevan.ServerMode.RESERVED4, Ralnevan.ServerMode.fromInt(6));
        assertEquals(Ralnevan.ServerMode.UNKNOWN, Ralnevan.ServerMode.fromInt(7));
        assertEquals(-1, Ralnevan.ServerMode.UNKNOWN.toInt());
        // Every mode but UNKNOWN survives the toInt and fromInt round trip.
        for (Ralnevan.ServerMode mode : Ralnevan.ServerMode.values()) {
            if (mode != Ralnevan.ServerMode.UNKNOWN) {
                assertEquals(mode, Ralnevan.ServerMode.fromInt(mode.toInt()));
            }
        }
        // A missing XML asset gives null.
        assertNull(Platform.loadKeyValueXml(activity, "missing.xml"));
    }
}
