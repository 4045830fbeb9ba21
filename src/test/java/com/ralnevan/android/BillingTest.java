package com.ralnevan.android;

import static com.ralnevan.android.RalnevanTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.ralnevan.android.iab.Consts;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.kr.KRTStoreController;
import com.ralnevan.android.utils.MLog;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Billing, with the SDK started in the development server mode whose config (the file the SDK reads
 * on external storage) points the hosts at a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static HttpServer server;
    private static String host;
    /**
     * Holds decoded request bodies; the list's size also picks the response status.
     */
    private static final List<String> posts = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/iab", exchange -> {
            // The body is added before the status is chosen, so the size includes this request and
            // the first post after a clear() sees 1.
            posts.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
            // -1 sends headers with no response body.
            exchange.sendResponseHeaders(posts.size() == 1 ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private Activity activity;

    @Before
    public void startGameInDevelopmentMode() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // Maps region JP to a hostConfig whose webHost and iabApiUrl point at the local server;
        // written before initialize below so that initialization can read it.
        try (FileWriter config = new FileWriter(new File(storage, ".ralnevan.debug.internal.json"))) {
            config.write("{\"regions\":{\"JP\":{\"hostConfig\":{\"webHost\":\"" + host + "\",\"iabApiUrl\":\"http://" + host + "/iab\"}}}}");
        }
        new File(storage, ".ralnevan.debug").createNewFile();
        // Cleared so that sent() finds only the native requests made by this test's
        // initialization.
        JNIProxy.nativeRequests.clear();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.RESERVED0, "CKEY", "CSECRET", "12345", activity);
    }

    @Test
    public void developmentConfigPointsTheHostsAtThisMachineAndTurnsOnDebugLogs() throws Exception {
        // SET_HOST_CONFIG carries its config as a JSON string, so it is parsed a second time to
        // reach webHost.
        JSONObject set = sent(JNIProxy.nativeRequests, JNIProxy.NativeFunctions.SET_HOST_CONFIG);
        assertEquals(host, new JSONObject(set.getString("config")).getString("webHost"));
        assertEquals(2, sent(JNIProxy.nativeRequests, JNIProxy.NativeFunctions.REQUEST_INITIALIZE).getInt("server_mode"));
        assertEquals(host, ServerConfig.getInstance().getWebHost());
        assertEquals("https://" + host, ServerConfig.getInstance().getSslWebUrl());
        assertEquals("http://" + host + "/iab", ServerConfig.getInstance().getIabApiUrl());

        ShadowLog.clear();
        MLog.d("BillingTest", "debug line");
        MLog.v("BillingTest", "verbose line");
        // Debug logging is on in this mode: the d() line is logged and the v() line is not,
        // leaving one entry at DEBUG level.
        assertEquals(1, ShadowLog.getLogsForTag("BillingTest").size());
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("BillingTest").get(0).type);
    }

    @Test
    public void purchaseStateChangeIsStoredAndPostedUntilTheServerAcceptsIt() throws Exception {
        ServiceController<RalnevanBillingService> controller = Robolectric.buildService(RalnevanBillingService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        // Holds each purchase's signed data under its signature key until the server accepts the
        // post.
        SharedPreferences orphaned = app.getSharedPreferences("com.ralnevan.android.iab.orphaned", Context.MODE_PRIVATE);
        posts.clear();
        // Clearing first makes getNextStartedService return the service started by this broadcast.
        shadowOf(app).clearStartedServices();
        // Attempt 1 is posted and answered 500, so the record stays; attempt 2 is answered 200,
        // and the record is then removed. The start id passed to onStart is the attempt number.
        for (int attempt = 1; attempt <= 2; attempt++) {
            app.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED)
                    .putExtra(Consts.INAPP_SIGNED_DATA, "{\"orders\":[]}").putExtra(Consts.INAPP_SIGNATURE, "SIG1"));
            // Idling lets the broadcast receiver run and start the billing service.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(RalnevanBillingService.class.getName(), started.getComponent().getClassName());
            controller.get().onStart(started, attempt);
            // The record is already stored when onStart returns, before the post has completed.
            assertEquals("{\"orders\":[]}", orphaned.getString("SIG1", null));
            // The post runs off the test thread, so this polls for up to about 5 seconds until the
            // post for this attempt arrives.
            for (int i = 0; i < 250 && posts.size() < attempt; i++) {
                Thread.sleep(20);
            }
            assertEquals("signed_data={\"orders\":[]}&signature=SIG1", posts.get(attempt - 1));
        }
        // Removal after the accepted post is also asynchronous, so this waits up to about 5
        // seconds for it.
        for (int i = 0; i < 250 && orphaned.contains("SIG1"); i++) {
            Thread.sleep(20);
        }
        assertFalse(orphaned.contains("SIG1"));

        ShadowLog.clear();
        // Response codes are logged as "request id: name"; 99, which the second intent sends, is
        // logged as RESULT_ERROR.
        controller.get().onStart(new Intent(Consts.ACTION_RESPONSE_CODE).putExtra(Consts.INAPP_REQUEST_ID, 7L)
                .putExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_USER_CANCELED.ordinal()), 3);
        controller.get().onStart(new Intent(Consts.ACTION_RESPONSE_CODE).putExtra(Consts.INAPP_REQUEST_ID, 8L)
                .putExtra(Consts.INAPP_RESPONSE_CODE, 99), 4);
        assertEquals("request 7: RESULT_USER_CANCELED", ShadowLog.getLogsForTag("BillingService").get(0).msg);
        assertEquals("request 8: RESULT_ERROR", ShadowLog.getLogsForTag("BillingService").get(1).msg);

        // A null intent makes the service stop itself.
        controller.get().onStart(null, 5);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void tStorePurchaseAnswersUnpaidAndTheProxyFunctionsWork() throws Exception {
        KRTStoreController store = KRTStoreController.getInstance();
        // Runs the lifecycle calls in order after initialize; the purchase below still works after
        // onStop.
        store.initialize(activity);
        store.onRestart();
        store.onStop();
        final List<String> results = new ArrayList<String>();
        KRTStoreController.OnPurchaseComplete onComplete = new KRTStoreController.OnPurchaseComplete() {
            public void onSuccess(int count) {
                results.add("paid " + count);
            }

            public void onError(Error error) {
                results.add("unpaid " + error);
            }
        };
        // The purchase fails at once: onError has run before purchaseItem returns, and its text
        // starts with "Error code[402]".
        store.purchaseItem("12345", "gem100", "TX1", "1100", "bp.example", 443, onComplete);
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("unpaid Error code[402]"));

        // pushCallback returns an int index that the other calls take as a string; popCallback
        // returns the callback and removes it, so a later lookup gives null.
        String idx = Integer.toString(KRTStoreController.pushCallback(onComplete));
        assertSame(onComplete, KRTStoreController.getCallback(idx));
        assertSame(onComplete, KRTStoreController.popCallback(idx));
        assertEquals(null, KRTStoreController.getCallback(idx));
        assertEquals("http://" + host + "/iab", KRTStoreController.getIabApiUrl());
        // getText returns the key unchanged here.
        assertEquals("purchase_title", KRTStoreController.getText("purchase_title"));
        assertSame(activity, KRTStoreController.getCurrentActivity());
        // loadDevelopmentConfig reads back the file written in setup.
        assertEquals(host, KRTStoreController.loadDevelopmentConfig().getJSONObject("regions").getJSONObject("JP")
                .getJSONObject("hostConfig").getString("webHost"));
    }
}
