/*
 * Robolectric tests of the SDK object's flows: login, settings, payment, code entry, social
 * dialogs, logout, token refresh and signed requests. No network is used. A shadow of Util.openUrl
 * records each API call as method, URL and sorted parameters, and answers from a map keyed by the
 * URL's last path segment. Each web page is played by handing a redirect URL to its dialog's
 * WebViewClient. The shadow's lists are static, so setUp empties them; tests that need a session
 * first log in with login().
 */
package com.dorrara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorrara.android.payment.Payment;
import com.dorrara.android.payment.WebViewDialog;
import com.dorrara.android.tool.CloseButton;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.soldelin.am_db.g13000126.Views;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Dorrara jobs; the API server is played by a shadow of Util.openUrl that records each request
 * and answers from {@link ShadowUtil#answers}, and the web pages by the redirects they send.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DorraraTest.ShadowUtil.class, instrumentedPackages = "com.dorrara.android")
public class DorraraTest {
    /**
     * The redirect a finished login page sends: token, refresh token, lifetime and player id P1.
     * user_type is left empty so callers append their own value, for example "0" for a guest or
     * "2" for a non-guest.
     */
    static final String LOGIN_REDIRECT = "http://vendor.example/callback?access_token=TOK&refresh_token=REF"
            + "&expires_in=3600&player_id=P1&sig=S&user_type=";

    /**
     * Stands in for Util.openUrl inside the instrumented SDK package, so API calls reach this stub
     * instead of the network.
     */
    @Implements(Util.class)
    public static class ShadowUtil {
        /**
         * Thread-safe lists, because waitForRequest polls the records while requests made off the
         * test thread are still being added.
         */
        static final List<String> requests = new CopyOnWriteArrayList<String>();
        static final Map<String, String> answers = new ConcurrentHashMap<String, String>();

        @Implementation
        public static String openUrl(String url, Util.Method method, Bundle params) {
            // Each record reads method, URL and the parameters in key order, the form the
            // assertions compare. The answer is looked up by the text after the last '/', so the
            // key "me" serves the profile URL; an unset key gives null.
            requests.add(method + " " + url + " " + sorted(params));
            return answers.get(url.substring(url.lastIndexOf('/') + 1));
        }
    }

    static String sorted(Bundle params) {
        // The TreeMap orders the keys, so the printed form is stable whatever order the Bundle
        // holds them in: keys b and a print as {a=..., b=...}.
        TreeMap<String, String> map = new TreeMap<String, String>();
        for (String key : params.keySet()) {
            map.put(key, params.getString(key));
        }
        return map.toString();
    }

    /**
     * Logs each listener call in order as "complete", "cancel" or "error " plus the error type. It
     * keeps the last Bundle given to onComplete, so a null Bundle from logout stays visible.
     */
    static class Recorder implements Dorrara.DialogListener {
        final List<String> calls = new ArrayList<String>();
        Bundle values;

        public void onComplete(Bundle values) {
            this.values = values;
            calls.add("complete");
        }

        public void onError(DorraraError e) {
            calls.add("error " + e.getErrorType());
        }

        public void onCancel() {
            calls.add("cancel");
        }
    }

    private Activity activity;
    private Dorrara dorrara;
    private Recorder recorder;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dorrara = new Dorrara(activity, "GAME1", "APIKEY", "SECRET");
        recorder = new Recorder();
        // The shadow's collections are static and outlive a test. Without clearing them, records
        // from an earlier test would shift indexes such as requests.get(0).
        ShadowUtil.requests.clear();
        ShadowUtil.answers.clear();
    }

    static WebView page() {
        // Drains the main looper so any posted dialog show or page load has happened before the
        // newest dialog's web view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
    }

    static String pageUrl() {
        return shadowOf(page()).getLastLoadedUrl();
    }

    static boolean redirect(String url) {
        WebView page = page();
        // Plays a navigation by calling the dialog's WebViewClient directly. true means the SDK
        // consumed the URL; false means the web view would load it. The looper is drained
        // afterwards so listener calls and dialog changes posted by the handler have run.
        boolean handled = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private void login(String userType) {
        // A throwaway recorder keeps the login's own complete call out of the test's recorder.
        dorrara.authorize(new Recorder());
        redirect(LOGIN_REDIRECT + userType);
    }

    private static void waitForRequest(String part) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, for a request made off the test
        // thread. On failure the error lists every recorded request.
        for (int i = 0; i < 100; i++) {
            for (String request : ShadowUtil.requests) {
                if (request.contains(part)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no request with " + part + " in " + ShadowUtil.requests);
    }

    /**
     * A full login: the page, the callback, the background device upload, then resuming and
     * reusing the stored session from a second SDK object.
     */
    @Test
    public void authorizeSavesTheRedirectedSessionAndUploadsTheDevice() throws Exception {
        dorrara.authorize(recorder);
        String url = pageUrl();
        assertTrue(url, url.startsWith("https://api.vendor.example/en_US/sns/login?"));
        assertTrue(url, url.contains("sdk_version=2") && url.contains("game_id=GAME1"));
        // Another login page is not consumed, so the web view loads it; only the callback redirect
        // ends the login.
        assertFalse(redirect("https://api.vendor.example/en_US/sns/login/next"));
        assertTrue(redirect(LOGIN_REDIRECT + "2"));
        assertEquals(List.of("complete"), recorder.calls);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dorrara.isSessionValid());

        // The device upload comes in the background after login. It is the first record: a post
        // with the device id, game id, player id and model.
        waitForRequest("devices/upload");
        String upload = ShadowUtil.requests.get(0);
        assertTrue(upload, upload.startsWith("post https://api.vendor.example/devices/upload {device_id="));
        assertTrue(upload, upload.contains("game_id=GAME1") && upload.contains("player_id=P1") && upload.contains("model="));

        // A fresh SDK object starts with no session. resumeSessionIfPossible restores the stored
        // one: token TOK, player P1 and non-guest type 2.
        Dorrara resumed = new Dorrara(activity, "GAME1", "APIKEY", "SECRET");
        assertFalse(resumed.isSessionValid());
        resumed.resumeSessionIfPossible();
        assertTrue(resumed.isSessionValid());
        assertFalse(resumed.isGuest());
        assertEquals("TOK", resumed.getAccessToken());
        assertEquals("P1", resumed.getPlayerId());

        // With a live session, authorize completes at once with the stored values, including the
        // refresh token. It opens no dialog, so the newest dialog is still the old login page.
        Dialog loginPage = ShadowDialog.getLatestDialog();
        Recorder again = new Recorder();
        resumed.authorize(again);
        assertEquals(List.of("complete"), again.calls);
        assertEquals("REF", again.values.getString("refresh_token"));
        assertEquals(loginPage, ShadowDialog.getLatestDialog());
    }

    /**
     * Four ways a login page ends without a session, each reported in order. login_denied counts
     * as cancel. Another error in the callback's fragment becomes an error of that type. A load
     * error carries its description. The close button cancels.
     */
    @Test
    public void loginPageErrorsAndCloseReachTheListener() {
        dorrara.authorize(recorder);
        redirect("http://vendor.example/callback?error=login_denied");
        dorrara.authorize(recorder);
        redirect("rrconnect://vendor.example/callback#error=access_denied");
        dorrara.authorize(recorder);
        WebView page = page();
        // Code -2 is WebViewClient.ERROR_HOST_LOOKUP; the listener gets the description "host
        // lookup" as the error type.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup", "https://api.vendor.example/");
        dorrara.authorize(recorder);
        page();
        Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CloseButton.class).performClick();
        assertEquals(List.of("cancel", "error access_denied", "error host lookup", "cancel"), recorder.calls);
        assertFalse(dorrara.isSessionValid());
    }

    @Test
    public void authorizeCallbackSavesOrCancelsByResult() {
        dorrara.authorize(recorder);
        Intent ok = new Intent().putExtra("access_token", "TOK2").putExtra("expires_in", "60").putExtra("player_id", "P2")
                .putExtra("user_type", "3");
        // A different request code is ignored, and nothing reaches the listener.
        dorrara.authorizeCallback(Dorrara.REQUEST_CODE_AUTHORIZE + 1, Activity.RESULT_OK, ok);
        assertEquals(List.of(), recorder.calls);
        dorrara.authorizeCallback(Dorrara.REQUEST_CODE_AUTHORIZE, Activity.RESULT_OK, ok);
        // login_denied counts as cancel, any other error text as an error, and RESULT_CANCELED
        // with no intent as cancel.
        dorrara.authorizeCallback(Dorrara.REQUEST_CODE_AUTHORIZE, Activity.RESULT_OK, new Intent().putExtra("error", "login_denied"));
        dorrara.authorizeCallback(Dorrara.REQUEST_CODE_AUTHORIZE, Activity.RESULT_OK, new Intent().putExtra("error", "server"));
        dorrara.authorizeCallback(Dorrara.REQUEST_CODE_AUTHORIZE, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("complete", "cancel", "error server", "cancel"), recorder.calls);
        // The error results leave the session saved by the first OK result in place, with its
        // token and user type still stored.
        assertTrue(dorrara.isSessionValid());
        assertEquals("TOK2", dorrara.getSharedPref().getString("access_token", null));
        assertEquals("3", dorrara.getSharedPref().getString("user_type", null));
    }

    @Test
    public void settingsKeepsTheNewUserType() {
        login("0");
        assertTrue(dorrara.isGuest());
        // Settings opens the account setting page. Its redirect's user_type replaces the stored
        // one in memory and in preferences, here turning guest 0 into 1.
        dorrara.settings(recorder);
        assertTrue(pageUrl().startsWith("https://api.vendor.example/en_US/account/setting?"));
        redirect("http://vendor.example/callback?user_type=1");
        assertEquals(List.of("complete"), recorder.calls);
        assertEquals("1", dorrara.getUserType());
        assertEquals("1", dorrara.getSharedPref().getString("user_type", null));
    }

    @Test
    public void paymentLogsInThenSettlesTheGuestThenPays() throws Exception {
        // Payment with no session opens login first. A guest login (type 0) then opens the
        // settings page. Only after that page returns non-guest type 2 does the payment dialog
        // open.
        dorrara.payment(Payment.SHOW_CODE, recorder);
        assertTrue(pageUrl().contains("/sns/login?"));
        redirect(LOGIN_REDIRECT + "0");
        assertTrue(pageUrl().contains("/account/setting?"));
        redirect("http://vendor.example/callback?user_type=2");

        Dialog payDialog = ShadowDialog.getLatestDialog();
        assertTrue(payDialog instanceof WebViewDialog);
        String url = pageUrl();
        assertTrue(url, url.startsWith("https://payment-m.dorrara.com/?"));
        for (String param : new String[] { "lang=en_US", "showcode=1", "snid=P1", "appUniqueName=GAME1" }) {
            assertTrue(url, url.contains(param));
        }
        // The completion redirect carries a payment_sig signed with the secret the SDK object was
        // built with; its payload holds the transaction id.
        Bundle sig = new Bundle();
        sig.putString("error", "false");
        sig.putString("payload", "{\"transactionId\":\"T1\"}");
        assertTrue(redirect("https://payment-m.dorrara.com/payment/complete?payment_sig="
                + URLEncoder.encode(Util.generateSignedRequest(sig, "SECRET"), "UTF-8")));
        // Completion reports the normal callback type, closes the dialog and then verifies in the
        // background with a get carrying the app id, a signed request and transfer=1.
        assertEquals(List.of("complete"), recorder.calls);
        assertEquals(Payment.CallBackType_Normal, recorder.values.getString("callback_type"));
        assertFalse(payDialog.isShowing());
        waitForRequest("payment/verify");
        String verify = ShadowUtil.requests.get(ShadowUtil.requests.size() - 1);
        assertTrue(verify, verify.startsWith("get https://payment-m.dorrara.com/payment/verify {appId=GAME1, signedRequest="));
        assertTrue(verify, verify.endsWith(", transfer=1}"));

        // With a session already present, direct charge opens its page at once, and the close
        // button reports cancel.
        dorrara.payment(Payment.DIRECT_CHARGE, recorder);
        page();
        Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CloseButton.class).performClick();
        assertEquals(List.of("complete", "cancel"), recorder.calls);

        // After logout, a login redirect without user_type counts as a guest, so payment goes to
        // the settings page again.
        dorrara.logout(new Recorder());
        dorrara.payment(Payment.DIRECT_CHARGE, recorder);
        redirect("http://vendor.example/callback?access_token=TOK&expires_in=3600&player_id=P1");
        assertTrue("a login answer with no user type counts as a guest", pageUrl().contains("/account/setting?"));
    }

    /**
     * A bare service lets the SDK object be built from a non-activity context; setActivity then
     * supplies the activity its dialogs need.
     */
    public static class GameService extends android.app.Service {
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Test
    public void aServiceInstancePaysInTheDeviceLocale() {
        Dorrara service = new Dorrara(Robolectric.setupService(GameService.class), "GAME1", "APIKEY");
        service.setActivity(activity);
        service.payment(Payment.DIRECT_CHARGE, recorder);
        // Built from the service without a secret, the login page path has no locale segment. The
        // payment page below still carries lang=en_US.
        assertTrue(pageUrl().startsWith("https://api.vendor.example/sns/login?"));
        redirect(LOGIN_REDIRECT + "2");
        String url = pageUrl();
        assertTrue(url, url.startsWith("https://payment-m.dorrara.com/?") && url.contains("lang=en_US"));
    }

    @Test
    public void redeemCodeOpensTheEnterCodePageForTheGame() throws Exception {
        login("2");
        // The code-entry page gets the game as appid and the player as snid.
        dorrara.redeemCode(recorder);
        String url = pageUrl();
        assertTrue(url, url.startsWith("https://payment-m.dorrara.com/payment/entercode?"));
        assertTrue(url, url.contains("appid=GAME1") && url.contains("snid=P1"));
        // The bridge methods must carry @JavascriptInterface, or newer platform versions hide them
        // from page JavaScript.
        Class<?> bridge = WebViewDialog.JavaScriptInterface.class;
        assertTrue(bridge.getMethod("checkUnfinishTransaction").isAnnotationPresent(JavascriptInterface.class));
        assertTrue(bridge.getMethod("getTransactionInfo", String.class).isAnnotationPresent(JavascriptInterface.class));
        ((WebViewDialog.JavaScriptInterface) shadowOf(page()).getJavascriptInterface("Android")).checkUnfinishTransaction();
        // The bridge call above, made as page JavaScript would make it, sends the transaction list
        // request off the test thread. The test waits before checking it was a get with the app id
        // and a signed request.
        waitForRequest("transactionsList");
        String list = ShadowUtil.requests.get(ShadowUtil.requests.size() - 1);
        assertTrue(list, list.startsWith("get https://payment-m.dorrara.com/payment/transactionsList {appId=GAME1, signedRequest="));
    }

    @Test
    public void feedAndRequestDialogsCarryTheTokenOnlyForFacebookUsers() {
        // With no session, the feed dialog opens the dialog-only page with dialog_type feed and no
        // token.
        dorrara.feedDialog(new Bundle(), recorder);
        String url = pageUrl();
        assertTrue(url, url.startsWith("https://api.vendor.example/en_US/sns/dialogOnly?") && url.contains("dialog_type=feed"));
        // A type 2 user gets the full dialog page with the access token, and the request redirect
        // completes with its request value R9.
        login("2");
        dorrara.appRequestsDialog(new Bundle(), recorder);
        url = pageUrl();
        assertTrue(url, url.startsWith("https://api.vendor.example/en_US/sns/dialog?"));
        assertTrue(url, url.contains("dialog_type=apprequests") && url.contains("access_token=TOK"));
        redirect("http://vendor.example/callback?request=R9");
        // Type 3 gets the dialog-only page without the token, where login_denied becomes cancel.
        // With a null type, app requests also fall back to dialog-only.
        dorrara.setUserType("3");
        dorrara.feedDialog(new Bundle(), recorder);
        url = pageUrl();
        assertTrue(url, url.contains("/sns/dialogOnly?") && !url.contains("access_token"));
        redirect("http://vendor.example/callback?error=login_denied");
        assertEquals(List.of("complete", "cancel"), recorder.calls);
        assertEquals("R9", recorder.values.getString("request"));
        dorrara.setUserType(null);
        dorrara.appRequestsDialog(new Bundle(), recorder);
        assertTrue(pageUrl().contains("/sns/dialogOnly?"));
    }

    @Test
    public void logoutClearsTheStoredSession() {
        login("2");
        // Logout completes with a null Bundle, drops the session, counts as guest again and
        // empties the stored preferences.
        dorrara.logout(recorder);
        assertEquals(List.of("complete"), recorder.calls);
        assertNull(recorder.values);
        assertFalse(dorrara.isSessionValid());
        assertTrue(dorrara.isGuest());
        assertTrue(dorrara.getSharedPref().getAll().isEmpty());
    }

    @Test
    public void requestAddsTheBaseParametersAndRefreshTokenReadsTheAnswer() throws Exception {
        login("2");
        // Cleared after login so the request under test is the first record.
        ShadowUtil.requests.clear();
        ShadowUtil.answers.put("me", "{\"id\":\"P1\"}");
        Bundle params = new Bundle();
        params.putString("fields", "name");
        assertEquals("{\"id\":\"P1\"}", dorrara.request(Dorrara.PROFILE_URL, params, Util.Method.post));
        // request adds access_token and game_id to the caller's fields, and returns the raw answer
        // text.
        assertEquals("post https://api.vendor.example/en_US/sns/me {access_token=TOK, fields=name, game_id=GAME1}",
                ShadowUtil.requests.get(0));

        // A result object with a token updates the SDK's token and expiry and returns them; the
        // returned expires_in equals getAccessExpires().
        ShadowUtil.answers.put("refreshtoken", "{\"result\":{\"access_token\":\"NEW\",\"expires_in\":\"60\"}}");
        Bundle refreshed = dorrara.refreshToken("REF");
        assertEquals("get https://api.vendor.example/en_US/sns/refreshtoken {game_id=GAME1, refresh_token=REF}",
                ShadowUtil.requests.get(1));
        assertEquals("NEW", refreshed.getString("access_token"));
        assertEquals("NEW", dorrara.getAccessToken());
        assertEquals(dorrara.getAccessExpires(), refreshed.getLong("expires_in"));
        assertTrue(dorrara.isSessionValid());
        // An error answer and a missing answer (null from the shadow) both give an empty Bundle
        // and leave the token from the good refresh in place.
        ShadowUtil.answers.put("refreshtoken", "{\"error\":\"invalid\"}");
        assertTrue(dorrara.refreshToken("REF").isEmpty());
        ShadowUtil.answers.remove("refreshtoken");
        assertTrue(dorrara.refreshToken("REF").isEmpty());
        assertEquals("NEW", dorrara.getAccessToken());
    }

    @Test
    public void signedRequestsDecodeBackUnlessTampered() {
        Bundle params = new Bundle();
        params.putString("snid", "P1");
        // The long message pushes the encoded payload past one line, so the round trip covers
        // wrapped Base64.
        params.putString("message", "a long enough text to wrap the base64 encoding onto a second line");
        String signed = Util.generateSignedRequest(params, "SECRET");
        Bundle decoded = Dorrara.parseSingedRequest(signed, "SECRET");
        assertEquals("{message=a long enough text to wrap the base64 encoding onto a second line, snid=P1}", sorted(decoded));
        // A different secret, altered text, or a string with no dot each give an empty Bundle
        // rather than an exception.
        assertTrue(Dorrara.parseSingedRequest(signed, "OTHER").isEmpty());
        assertTrue(Dorrara.parseSingedRequest(signed.replace("P1", "P2").replace('A', 'B'), "SECRET").isEmpty());
        assertTrue(Dorrara.parseSingedRequest("no-dot", "SECRET").isEmpty());
    }

    @Test
    public void promoAndAdPagesShowAndClose() {
        // The promo page loads with the locale, and its close button hides that dialog.
        dorrara.getMoreApp().show();
        assertEquals("http://mobile.vendor.example/promo/index?locale=en_US", pageUrl());
        Dialog promo = ShadowDialog.getLatestDialog();
        Views.find(promo.getWindow().getDecorView(), CloseButton.class).performClick();
        assertFalse(promo.isShowing());
        // The interstitial ad page gets the game id and stays showing.
        dorrara.getIntertitialAd().show();
        assertEquals("https://api.vendor.example/en_US/ad/lrec?game_id=GAME1", pageUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
