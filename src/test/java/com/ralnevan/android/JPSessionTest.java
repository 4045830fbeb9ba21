/*
 * Walks the server's session answers in order on one check page and asserts, after each one, on
 * the events, the loaded page, the user id and the stored credentials.
 */
package com.ralnevan.android;

import static com.ralnevan.android.JPLoginTest.enc;
import static com.ralnevan.android.JPLoginTest.loaded;
import static com.ralnevan.android.JPLoginTest.serverSends;
import static com.ralnevan.android.JPLoginTest.signedParams;
import static com.ralnevan.android.RalnevanTest.events;
import static com.ralnevan.android.RalnevanTest.sent;
import static com.ralnevan.android.RalnevanTest.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server's session answers, in a JVM of its own since the login page shows (see JPLoginTest).
 */
@RunWith(RobolectricTestRunner.class)
public class JPSessionTest {
    /**
     * Same sandbox host as in JPLoginTest.
     */
    private static final String WEB = "https://sb-jp.ralnevan.example";

    @Test
    public void sessionAnswersLeadToTheTokenRequestOrTheLoginPage() throws Exception {
        startGame(new Intent());
        Ralnevan.checkLoginStatus();
        // A plain please_login is handled by the client and reports one "login required" event.
        assertTrue(serverSends("ngcore:///session?please_login"));
        assertEquals(List.of("login required"), events);
        // With no_reload added, the list still holds one event, so no second "login required" is
        // reported.
        serverSends("ngcore:///session?no_reload&please_login");
        assertEquals(List.of("login required"), events);
        // other_user makes the SDK open the SSO login page instead.
        serverSends("ngcore:///session?please_login&other_user");
        assertEquals(WEB + "/_lg?sso=begin", loaded());

        serverSends("ngcore:///session?login_complete&user_id=U1");
        assertEquals("U1", Platform.getInstance().getUserId());
        String url = loaded();
        assertTrue(url, url.startsWith(WEB + "/_sdk_auth?"));
        assertEquals("ngcore:///oauth_callback", signedParams(url, "").get("oauth_callback"));
        // An already_login SSO answer also leads to the token request.
        serverSends("ngcore:///sso_login?already_login&user_id=U1");
        assertTrue(loaded().startsWith(WEB + "/_sdk_auth?"));

        // The credentials arrive as URL-encoded JSON; the answer carries no expiry, yet the core
        // below is told 3600.
        serverSends("ngcore:///session?credentialsInfo=" + enc("{\"oauth_token\":\"T2\",\"oauth_token_secret\":\"S2\"}")
                + "&appInfo=" + enc("{}"));
        assertEquals("T2", LoginController.getInstance().getCredentials().getToken());
        assertEquals("S2", LoginController.getInstance().getCredentials().getTokenSecret());
        JSONObject updated = sent(JNIProxy.jpLoginRequests, JNIProxy.JPLoginFunctions.ON_TOKEN_UPDATED);
        assertEquals(3600, updated.getInt("expires_in"));
        // The single "login complete" event comes only once credentials arrive, carrying the U1
        // set by login_complete.
        assertEquals(List.of("login required", "login complete U1"), events);
    }
}
