/*
 * Runs three login flows on a host activity that Robolectric builds: Unity auth, Dorrara login and
 * Ralnevan login, in that order, each printing what the game's callbacks receive. Each flow opens
 * its dialog, and the two helpers below first run any work posted to the main looper. The replies
 * come from redirect URLs passed straight to the dialog's WebViewClient, the way a server's
 * redirect would reach it. The Unity step also calls the page's JavaScript bridge with a login
 * payload encrypted under KEY. The Ralnevan listener is added before initialize so it is in place
 * for every later event.
 */
package kr.soldelin.am_db.g13000126;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.dorrara.android.Dorrara;
import com.dorrara.android.DorraraError;
import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

import kr.co.elnerix.sdk.auth.platforms.unity.AuthManager;
import kr.co.elnerix.sdk.utils.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the game's part (Unity and the game are not here) on the Android host that
 * Robolectric gives, and prints what the game sees. The servers' answers are the redirects a server
 * would send. Run with the README's example command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Passed both to startAuth and to encryptAES, so the login payload is encrypted under the same
     * key the auth session was started with.
     */
    private static final String KEY = "0123456789abcdef";

    /**
     * Runs pending main-looper work first so the shown dialog has built its content, then searches
     * the dialog's view tree for the WebView and prints the URL that view last loaded.
     */
    private static WebView page(Dialog dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = Views.find(dialog.getWindow().getDecorView(), WebView.class);
        System.out.println("page opened: " + shadowOf(page).getLastLoadedUrl());
        return page;
    }

    /**
     * Calls the client's shouldOverrideUrlLoading directly, as the WebView would on a redirect,
     * then runs the main-looper work that callback posted so its results print before the next
     * step.
     */
    private static void serverSends(WebView page, String url) {
        System.out.println("server sends: " + url);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playTheGame() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // setup() takes the activity through create, start and resume, so it can own dialogs.
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        System.out.println("== Unity auth ==");
        new AuthManager(game).startAuth("AuthObject", "7", "GAME", KEY);
        // The latest dialog is the one startAuth just showed.
        WebView authPage = page(ShadowDialog.getLatestDialog());
        serverSends(authPage, "nowcomsdk://success");
        // The bridge object the page registered under "EXPORT_HTML"; showHTML is found by
        // reflection because only the object is at hand, and setAccessible lets the call go
        // through even if its class is not public.
        Object bridge = shadowOf(authPage).getJavascriptInterface("EXPORT_HTML");
        Method showHtml = bridge.getClass().getMethod("showHTML", String.class, String.class);
        showHtml.setAccessible(true);
        // The payload carries nRet 1 and nSubRet 0, and dataString holds the JSON {"userNo":"42"}
        // encrypted under KEY; trim drops any whitespace around the encoded output.
        showHtml.invoke(bridge, "LOGIN", "{\"nRet\":1,\"nSubRet\":0,\"dataString\":\""
                + CryptoUtils.encryptAES(KEY, "{\"userNo\":\"42\"}").trim() + "\"}");
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== Dorrara login ==");
        // The listener only prints, so whichever of the three callbacks fires shows up in the
        // output.
        new Dorrara(game, "GAME1", "APIKEY", "SECRET").authorize(new Dorrara.DialogListener() {
            public void onComplete(Bundle values) {
                System.out.println("Dorrara onComplete: player " + values.getString("player_id"));
            }

            public void onError(DorraraError e) {
                System.out.println("Dorrara onError: " + e.getErrorType());
            }

            public void onCancel() {
                System.out.println("Dorrara onCancel");
            }
        });
        // The query holds the token values; player_id P1 is the value onComplete would print if
        // the dialog takes this URL as its callback.
        serverSends(page(ShadowDialog.getLatestDialog()), "http://vendor.example/callback?access_token=TOK&refresh_token=REF"
                + "&expires_in=3600&player_id=P1&user_type=2&sig=S");

        System.out.println("== Ralnevan login ==");
        Ralnevan.addPlatformListener(new Ralnevan.PlatformListener() {
            public void onSplashComplete() {
                System.out.println("Ralnevan onSplashComplete");
            }

            public void onLoginComplete(String userId) {
                System.out.println("Ralnevan onLoginComplete: " + userId);
            }

            public void onLoginCancel() {
                System.out.println("Ralnevan onLoginCancel");
            }

            public void onLoginError(Error error) {
                System.out.println("Ralnevan onLoginError: " + error);
            }

            public void onLoginRequired() {
                System.out.println("Ralnevan onLoginRequired");
            }
        });
        // JP region in sandbox mode; the listener above was added first so it is registered before
        // initialize runs.
        Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "CKEY", "CSECRET", "12345", game);
        Ralnevan.showLoginDialog();
        WebView loginPage = page(ShadowDialog.getLatestDialog());
        // The first redirect reports the finished login for U1; the page URL printed next shows
        // what the dialog loaded after it, before the OAuth callback with token T1 follows.
        serverSends(loginPage, "ngcore:///session?login_complete&user_id=U1");
        System.out.println("page opened: " + shadowOf(loginPage).getLastLoadedUrl());
        serverSends(loginPage, "ngcore:///oauth_callback?user_id=U1&oauth_token=T1&oauth_token_secret=S1&oauth_expires_in=3600");
        // Pauses the SDK after the login, as an activity's onPause would.
        Ralnevan.onPause();
    }
}
