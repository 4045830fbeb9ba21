/*
 * Checks how the login page handles ngcore launching, outgoing and session commands and links to
 * other hosts. It uses JPLoginTest's helpers to feed URLs into the page as if the server sent them
 * and to read what the page loads next. Fake apps are registered with the package manager so that
 * an ACTION_VIEW intent for a given URL resolves to them, and each expected result follows from
 * which packages are registered at that point.
 */
package com.ralnevan.android;

import static com.ralnevan.android.JPLoginTest.enc;
import static com.ralnevan.android.JPLoginTest.loaded;
import static com.ralnevan.android.JPLoginTest.serverSends;
import static com.ralnevan.android.RalnevanTest.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The login page's launching and outgoing links, in a JVM of its own since the login page shows (see
 * JPLoginTest).
 */
@RunWith(RobolectricTestRunner.class)
public class JPLinksTest {
    /**
     * Web base URL under which the game's own-scheme outgoing link is expected to load the
     * _sdk_auth page.
     */
    private static final String WEB = "https://sb-jp.ralnevan.example";

    /**
     * Registers a resolver entry so that ACTION_VIEW for exactly this URL resolves to the given
     * package; other URLs stay unresolved.
     */
    private static void install(String packageName, String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void launchingAndOutgoingLinksFollowTheInstalledApps() throws Exception {
        Activity activity = startGame(new Intent());
        install("com.example.store", "market://details?id=game");
        Ralnevan.showLoginDialog();
        // The page answers with can_launch: 2 when the URL resolves to one of the listed packages,
        // 1 when it resolves and no list is given, and 0 when nothing resolves.
        serverSends("ngcore:///launching?url=" + enc("market://details?id=game") + "&packages=" + enc("com.other:com.example.store"));
        assertEquals("javascript:can_launch(2);", loaded());
        serverSends("ngcore:///launching?url=" + enc("market://details?id=game"));
        assertEquals("javascript:can_launch(1);", loaded());
        serverSends("ngcore:///launching?url=" + enc("other://nothing"));
        assertEquals("javascript:can_launch(0);", loaded());

        install("com.example.browser", "https://www.example.com/page");
        // An outgoing URL that resolves starts an activity for it; when the packages list names
        // only an app that is not registered, nothing starts.
        serverSends("ngcore:///outgoing?url=" + enc("https://www.example.com/page"));
        assertEquals("https://www.example.com/page", shadowOf(activity).getNextStartedActivity().getDataString());
        serverSends("ngcore:///outgoing?url=" + enc("https://www.example.com/page") + "&packages=com.other");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An outgoing URL in the ralnevan-jp-12345 scheme is not started as an activity; the page
        // loads WEB/_sdk_auth instead.
        serverSends("ngcore:///outgoing?url=" + enc("ralnevan-jp-12345://done"));
        assertTrue(loaded().startsWith(WEB + "/_sdk_auth?"));

        // A link to another host is handed to an external activity, and serverSends returns true;
        // after a session command lists that host in allowed_hosts, the same link returns false.
        assertTrue(serverSends("http://elsewhere.example/page"));
        assertEquals("http://elsewhere.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
        serverSends("ngcore:///session?no_reload&allowed_hosts=" + enc("[\"elsewhere.example\"]"));
        assertFalse(serverSends("http://elsewhere.example/page"));
    }
}
