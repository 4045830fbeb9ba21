package com.ralnevan.android;

import static com.ralnevan.android.RalnevanTest.events;
import static com.ralnevan.android.RalnevanTest.loginDialog;
import static com.ralnevan.android.RalnevanTest.loginPage;
import static com.ralnevan.android.RalnevanTest.sent;
import static com.ralnevan.android.RalnevanTest.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.ralnevan.android.utils.Crypt;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kr.soldelin.am_db.g13000126.Views;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The JP login flow; the test plays the web server by handing the login page the ngcore:/// redirects
 * the server sends. The login dialog lives as long as the SDK, on the activity of the first test that
 * builds it, and shows again in a later test only in a JVM of its own: here only one test shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class JPLoginTest {
    /**
     * Host of the sandbox JP web server that initialize selects; every page the tests expect the
     * SDK to load starts with it.
     */
    private static final String WEB = "https://sb-jp.ralnevan.example";

    /** The login controller outlives a test: each test stops its token refresh. */
    @After
    public void pause() {
        // Without this, a refresh scheduled in one test, such as the 750 ms one below, could fire
        // during a later test and change the page it loaded.
        Ralnevan.onPause();
    }

    static String loaded() throws Exception {
        // Robolectric's shadow records the last URL given to loadUrl; loginPage idles the main
        // looper first, so loads posted there have already run.
        return shadowOf(loginPage()).getLastLoadedUrl();
    }

    static boolean serverSends(String url) throws Exception {
        WebView page = loginPage();
        // Calls the hook a WebView consults before following a navigation, so the SDK reacts as if
        // the server had redirected the page; true means the client handled the URL itself.
        boolean handled = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        // Runs whatever the client posted to the main thread, such as listener callbacks and the
        // next page load, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /**
     * Form-style encoding: a space becomes "+", and "*" is left as it is.
     */
    static String enc(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    private static String oauthEncode(String text) throws Exception {
        // Turns form encoding into OAuth percent-encoding, e.g. "a b*~" goes to "a+b*%7E" and then
        // to "a%20b%2A~".
        return enc(text).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** The query parameters of a signed URL, after checking its HMAC-SHA1 signature. */
    static Map<String, String> signedParams(String url, String tokenSecret) throws Exception {
        // The TreeMap sorts by decoded name, which is the parameter order the OAuth base string
        // needs.
        TreeMap<String, String> params = new TreeMap<String, String>();
        // Splits at the first '=' only, so a value containing '=' stays whole; a pair with no '='
        // would fail at kv[1].
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        // The signature is taken out before normalising, because it is not part of the string it
        // signs.
        String signature = params.remove("oauth_signature");
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Re-encodes each decoded name and value and joins them with '&', e.g. {a=1, b=x y}
            // becomes "a=1&b=x%20y".
            normalized.append(normalized.length() > 0 ? "&" : "").append(oauthEncode(entry.getKey())).append("=")
                    .append(oauthEncode(entry.getValue()));
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the consumer secret that startGame passes, then '&', then the token secret;
        // before login the token secret is "", giving "CSECRET&".
        mac.init(new SecretKeySpec(("CSECRET&" + tokenSecret).getBytes("UTF-8"), "HmacSHA1"));
        // The normalised string is encoded a second time, so its '&' and '=' become %26 and %3D
        // inside the base string.
        String base = "GET&" + oauthEncode(url.substring(0, url.indexOf('?'))) + "&" + oauthEncode(normalized.toString());
        // NO_WRAP keeps the Base64 on one line, so it can equal the signature decoded from the
        // URL.
        assertEquals(Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP), signature);
        return params;
    }

    @Test
    public void checkLoginStatusLoadsTheSignedCheckPageHiddenWithTheSdkCookies() throws Exception {
        startGame(new Intent());
        // The check loads in the login dialog without showing it, as the later isShowing assertion
        // requires.
        Ralnevan.checkLoginStatus();
        String url = loaded();
        assertTrue(url, url.startsWith(WEB + "/_sdk_chk_and_auth?"));
        // The token secret is empty because no token exists yet.
        Map<String, String> params = signedParams(url, "");
        assertEquals("12345", params.get("game_id"));
        assertEquals("1", params.get("on_launch"));
        // At launch the on_resume parameter is sent but left empty.
        assertEquals("", params.get("on_resume"));
        assertEquals("CKEY", params.get("oauth_consumer_key"));
        assertEquals("kr.soldelin.am_db.g13000126", params.get("SP_SDK_BUNDLE_IDENTIFIER"));
        assertEquals("ralnevan-android", params.get("SP_SDK_TYPE"));
        // The JP check carries no device identifiers; the KR run below shows that region adds
        // them.
        assertFalse(params.containsKey("device_id"));
        assertFalse(loginDialog().isShowing());
        String cookies = CookieManager.getInstance().getCookie("http://sb-jp.ralnevan.example/");
        assertTrue(cookies, cookies.contains("SP_SDK_GAME_ID=12345") && cookies.contains("SP_SDK_VERSION=1.0.0"));

        // A second initialisation in the same test switches the SDK to KR, so the next check is
        // signed with the KR parameter set.
        startGame(new Intent(), Ralnevan.Region.KR);
        Ralnevan.checkLoginStatus();
        params = signedParams(loaded(), "");
        assertEquals("kr.soldelin.am_db.g13000126", params.get("package_name"));
        assertTrue(params.containsKey("device_id") && params.containsKey("android_id") && params.containsKey("mac_address"));
    }

    @Test
    public void loginDialogShowsTheLoginPageAndItsCloseButtonCancels() throws Exception {
        startGame(new Intent());
        Ralnevan.showLoginDialog();
        // Showing the dialog starts the SSO login page rather than the check page.
        assertEquals(WEB + "/_lg?sso=begin", loaded());
        assertTrue(loginDialog().isShowing());
        // Clicking the ImageButton that Views.find returns from the dialog's view tree plays the
        // user pressing close.
        Views.find(loginDialog().getWindow().getDecorView(), ImageButton.class).performClick();
        assertFalse(loginDialog().isShowing());
        // The list holds exactly one event because startGame cleared it.
        assertEquals(List.of("login cancel"), events);
    }

    @Test
    public void tokenAnswerLogsInAndSchedulesTheRefreshAtThreeQuartersOfTheExpiry() throws Exception {
        startGame(new Intent());
        Ralnevan.checkLoginStatus();
        String check = loaded();
        // oauth_expires_in=1 gives a 1 s expiry, so the refresh is due at 750 ms; app_info is an
        // encoded empty JSON object.
        serverSends("ngcore:///oauth_callback?user_id=U2&oauth_token=T3&oauth_token_secret=S3&oauth_expires_in=1&app_info=%7B%7D");
        assertEquals("U2", Platform.getInstance().getUserId());
        assertEquals("T3", LoginController.getInstance().getCredentials().getToken());
        assertEquals(List.of("login complete U2"), events);
        assertFalse(loginDialog().isShowing());
        // At about 500 ms the refresh is not yet due, so the check page is still the last load.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(check, loaded());
        // At about 1200 ms the 750 ms mark has passed, so the refresh has loaded the token page.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loaded().startsWith(WEB + "/_sdk_auth?"));
    }

    @Test
    public void logoutLoadsTheLogoutPageClearsTheSessionAndAnswers() throws Exception {
        startGame(new Intent());
        Ralnevan.checkLoginStatus();
        // Logs in first, so logout has a user, a token and a session to clear.
        serverSends("ngcore:///oauth_callback?user_id=U3&oauth_token=T4&oauth_token_secret=S4&oauth_expires_in=3600");
        // Plants a server cookie that logout must remove, next to the SDK cookies that must stay.
        CookieManager.getInstance().setCookie("http://sb-jp.ralnevan.example/", "session=abc");
        // A one-element array lets the anonymous callback write a result the test can read.
        final boolean[] done = new boolean[1];
        Ralnevan.showLogoutDialog(new Ralnevan.OnLogoutComplete() {
            public void onSuccess() {
                done[0] = true;
            }

            public void onCancel() {
            }
        });
        // Checked right after the call, so onSuccess must run before showLogoutDialog returns.
        assertTrue(done[0]);
        assertEquals(WEB + "/_logout", loaded());
        assertEquals("", Platform.getInstance().getUserId());
        assertEquals("", LoginController.getInstance().getCredentials().getToken());
        // sent throws an AssertionError if the core never got DELETE_USER_SESSION.
        sent(JNIProxy.jpLoginRequests, JNIProxy.JPLoginFunctions.DELETE_USER_SESSION);
        String cookies = CookieManager.getInstance().getCookie("http://sb-jp.ralnevan.example/");
        assertFalse(cookies, cookies.contains("session=abc"));
        assertTrue(cookies, cookies.contains("SP_SDK_GAME_ID=12345"));
    }

    @Test
    public void loginWithFeedbackSendsTheNotificationTokenUpdate() throws Exception {
        startGame(new Intent());
        // Registers a C2DM id first, so the token update built after login has a registration id
        // to carry.
        new C2DMBaseReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "REG1"));
        Ralnevan.checkLoginStatus();
        // A session answer can carry feedbacks besides credentials; the token-update feedback is
        // what makes the SDK send the notification token.
        serverSends("ngcore:///session?feedbacks=" + enc("[{\"type\":\"remote_notification_token_update\"}]")
                + "&credentialsInfo=" + enc("{\"oauth_token\":\"T5\",\"oauth_token_secret\":\"S5\"}"));
        JSONObject update = sent(JNIProxy.socialRequests, JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_UPDATE_TOKEN);
        assertEquals("Social.Common.RemoteNotification", update.getString("namespace"));
        JSONObject token = update.getJSONObject("token");
        assertEquals("REG1", token.getString("registrationId"));
        // The device id is sent as its SHA-1 hex digest, not as the raw id.
        assertEquals(Crypt.sha1Hex(Platform.getInstance().getDeviceId()), token.getString("hashedDeviceId"));
        assertEquals("kr.soldelin.am_db.g13000126", token.getString("bundleIdentifier"));
    }
}
