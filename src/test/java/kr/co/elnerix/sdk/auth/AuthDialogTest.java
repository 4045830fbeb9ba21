/*
 * Drives the SDK's login web dialog under Robolectric and plays the page's JavaScript by hand. A
 * test opens the dialog through the Unity or Android AuthManager, idles the main looper so the
 * dialog shows, and finds its WebView. It then feeds the WebView custom-scheme redirects, load
 * errors or direct calls to the page bridge's showHTML. Results are read back from the UnityPlayer
 * stub's static message list or from a listener. Every helper idles the looper after acting, so
 * work posted to the main thread has run before anything is checked.
 */
package kr.co.elnerix.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kr.co.elnerix.sdk.common.WebViewDialog;
import kr.co.elnerix.sdk.utils.CryptoUtils;
import kr.soldelin.am_db.g13000126.Views;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthDialogTest {
    /**
     * The tests encrypt and verify with this key themselves, so the SDK must use the key passed to
     * startAuth both for the hash and for decrypting the page's data.
     */
    private static final String KEY = "0123456789abcdef";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // UnityPlayer.messages is static and would otherwise still hold the messages of earlier
        // tests.
        UnityPlayer.messages.clear();
    }

    /**
     * Opens the Unity login dialog for object "AuthObject", service 7 and code "GAME". Each call
     * opens a fresh dialog and returns the first WebView found in the newest one, so calling it
     * again moves later checks to that new dialog.
     */
    private WebView startUnityAuth() {
        new kr.co.elnerix.sdk.auth.platforms.unity.AuthManager(activity).startAuth("AuthObject", "7", "GAME", KEY);
        shadowOf(Looper.getMainLooper()).idle();
        return Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
    }

    private void sendPageResult(WebView webView, String method, String json) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("EXPORT_HTML");
        Method showHtml = bridge.getClass().getMethod("showHTML", String.class, String.class);
        assertTrue("a page reaches only annotated methods", showHtml.isAnnotationPresent(JavascriptInterface.class));
        showHtml.setAccessible(true);
        showHtml.invoke(bridge, method, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Formats each message as object.method(text), so {"AuthObject", "OnError", "-3"} becomes
     * AuthObject.OnError(-3). One assertEquals then checks both the content and the order.
     */
    private List<String> unityCalls() {
        List<String> calls = new ArrayList<String>();
        for (String[] message : UnityPlayer.messages) {
            calls.add(message[0] + "." + message[1] + "(" + message[2] + ")");
        }
        return calls;
    }

    @Test
    public void unityAuthOpensSignedUrlAndSendsTheDecryptedLogin() throws Exception {
        WebView webView = startUnityAuth();
        String url = shadowOf(webView).getLastLoadedUrl();
        // The start URL carries the service number and code given to startAuth, plus a time stamp.
        assertTrue(url, url.startsWith("https://auth.sdk.example/web.php?nServiceSeq=7&szServiceCode=GAME&nTimeStamp="));
        assertTrue(url, url.contains("&szMethodType=web&szMethodName=DEFAULT&szMethodVer=20120908&hash="));
        // The signed text is the whole query between '?' and "&hash=", from nServiceSeq=7 up to
        // szMethodVer=20120908. The hash after it, 6 being the length of "&hash=", must equal the
        // text's HMAC-MD5 under KEY.
        String signed = url.substring(url.indexOf('?') + 1, url.indexOf("&hash="));
        assertEquals(CryptoUtils.getHMacMD5(KEY, signed), url.substring(url.indexOf("&hash=") + 6));
        assertEquals("en-us", shadowOf(webView).getLastAdditionalHttpHeaders().get("Accept-Language"));

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "nowcomsdk://success"));
        assertEquals("javascript:window.EXPORT_HTML.showHTML(szSendMethod, szSendJson);", shadowOf(webView).getLastLoadedUrl());
        // The login JSON is encrypted with the same key to serve as the page's dataString. trim
        // drops trailing whitespace, and inner line breaks are escaped as \n so the cipher text
        // stays one valid JSON string.
        String data = CryptoUtils.encryptAES(KEY, "{\"userNo\":\"42\"}");
        sendPageResult(webView, "LOGIN", "{\"nRet\":1,\"nSubRet\":0,\"dataString\":\"" + data.trim().replace("\n", "\\n") + "\"}");

        // Only the decrypted JSON reaches Unity, as the text of OnAuthResult, and the dialog is
        // dismissed afterwards.
        assertEquals(List.of("AuthObject.OnAuthResult({\"userNo\":\"42\"})"), unityCalls());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pageOutcomesReachTheUnityObject() throws Exception {
        // Each outcome gets its own dialog, but all of them send to "AuthObject", so the messages
        // build up in one list. The outcomes are a refused login (nRet 0, nSubRet 3), a dataString
        // that cannot be decrypted, a LOGOUT call, three load errors and a guest redirect.
        sendPageResult(startUnityAuth(), "LOGIN", "{\"nRet\":0,\"nSubRet\":3}");
        sendPageResult(startUnityAuth(), "LOGIN", "{\"nRet\":1,\"nSubRet\":0,\"dataString\":\"not encrypted\"}");
        sendPageResult(startUnityAuth(), "LOGOUT", "{}");

        WebView webView = startUnityAuth();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "https://auth.sdk.example/");
        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", "https://auth.sdk.example/");
        client.onReceivedError(webView, WebViewClient.ERROR_FILE, "file", "https://auth.sdk.example/");
        assertTrue(client.shouldOverrideUrlLoading(webView, "nowcomsdk://guest"));
        // The expected list fixes the messages of those seven outcomes in the order they were
        // triggered. The guest redirect sends OnAuthGuest with null text and closes its dialog.
        assertEquals(List.of("AuthObject.OnError(-3)", "AuthObject.OnError(-1)", "AuthObject.OnError(-2)",
                "AuthObject.OnError(-2)", "AuthObject.OnError(-1)", "AuthObject.OnAuthGuest(null)"), unityCalls());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        webView = startUnityAuth();
        // The login dialog is kept here because the full-page dialog opened below becomes the
        // latest one.
        Dialog auth = ShadowDialog.getLatestDialog();
        client = shadowOf(webView).getWebViewClient();
        // An ordinary https link is not intercepted, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://auth.sdk.example/next"));
        // fullpage?url= opens a WebViewDialog on the url parameter once the looper runs, and the
        // login dialog stays open beneath it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "nowcomsdk://fullpage?url=https://help.sdk.example/faq"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog fullPage = ShadowDialog.getLatestDialog();
        assertTrue(fullPage instanceof WebViewDialog);
        WebView fullPageView = Views.find(fullPage.getWindow().getDecorView(), WebView.class);
        assertEquals("https://help.sdk.example/faq", shadowOf(fullPageView).getLastLoadedUrl());
        // close, sent to the login dialog's client, dismisses the login dialog.
        assertTrue(client.shouldOverrideUrlLoading(webView, "nowcomsdk://close"));
        assertFalse(auth.isShowing());
    }

    @Test
    public void androidAuthReachesTheListener() throws Exception {
        final List<String> results = new ArrayList<String>();
        // The Android AuthManager takes no object name and reports through this listener instead
        // of Unity. Each callback records a tagged string, so the list shows which one fired.
        new kr.co.elnerix.sdk.auth.platforms.android.AuthManager(activity, new AuthDialog.AuthListener() {
            public void onAuthResult(String userInfo) {
                results.add("result " + userInfo);
            }

            public void onAuthGuest() {
                results.add("guest");
            }

            public void onError(String errorCode) {
                results.add("error " + errorCode);
            }
        }).startAuth("7", "GAME", KEY);
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // This is the same bridge call as in the Unity flow, and the encrypted "me" arrives
        // decrypted in onAuthResult.
        sendPageResult(webView, "LOGIN", "{\"nRet\":1,\"nSubRet\":0,\"dataString\":\"" + CryptoUtils.encryptAES(KEY, "me").trim() + "\"}");
        assertEquals(List.of("result me"), results);
    }

    @Test
    public void webViewDialogShowsItsPageOpensLinksOutsideAndCloses() {
        // WebViewDialog loads its URL once it is shown.
        WebViewDialog dialog = new WebViewDialog(activity, "https://help.sdk.example/faq");
        dialog.show();
        WebView webView = Views.find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals("https://help.sdk.example/faq", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Other web links are intercepted and handed to an outside ACTION_VIEW activity with the
        // same URL, rather than loaded in the dialog.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://shop.sdk.example/item"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.sdk.example/item", opened.getDataString());
        // A nowcomsdk host the dialog does not know is not intercepted, while close dismisses the
        // dialog.
        assertFalse(client.shouldOverrideUrlLoading(webView, "nowcomsdk://unknown"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "nowcomsdk://close"));
        assertFalse(dialog.isShowing());

        // With an empty URL the dialog is no longer showing after show() and a looper idle.
        WebViewDialog empty = new WebViewDialog(activity, "");
        empty.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(empty.isShowing());
    }
}
