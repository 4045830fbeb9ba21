/*
 * Exercises Util's HTTP, URL, signing and device helpers, and the payment dialog's request flow,
 * against a local HTTPS server that each test starts fresh. The server records every request as
 * one "METHOD path decoded-params" string in a shared list, and tests compare that list against
 * expected sequences. For transaction-list and verify paths it answers with signed JSON built by
 * the same Util signing routine, under the secret the tests pass in. Asynchronous work is awaited
 * by polling that list while draining the main looper. Teardown stops the server and resets the
 * JVM-wide default locale that the device test changes.
 */
package com.dorrara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.dorrara.android.payment.Payment;
import com.dorrara.android.payment.WebViewDialog;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import kr.soldelin.am_db.g13000126.Views;

import org.apache.http.HttpException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Util and the payment page's requests against an HTTPS server on 127.0.0.1 that plays the API and
 * payment servers; its self-signed certificate is trusted through the JVM's trust-store settings.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private HttpsServer server;
    /**
     * Ends in "/" so tests can append bare paths such as "get" or "payment/entercode".
     */
    private String base;
    /**
     * The handler adds from server threads while the test thread reads and clears, so a
     * copy-on-write list is used; entries keep arrival order.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    /**
     * Signs with "SECRET", the same secret the tests hand to Payment and WebViewDialog, so the
     * code under test receives answers signed under the secret it was given.
     */
    private static String signed(String error, String payload) {
        Bundle params = new Bundle();
        params.putString("error", error);
        params.putString("payload", payload);
        return Util.generateSignedRequest(params, "SECRET");
    }

    @Before
    public void startServer() throws Exception {
        // One PKCS12 file serves as the client trust store through system properties and as the
        // server key store below; the properties must be set before the JVM first builds its
        // default SSL context, which reads them once.
        String keyStore = new File(UtilTest.class.getResource("/localhost.p12").toURI()).getPath();
        System.setProperty("javax.net.ssl.trustStore", keyStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(UtilTest.class.getResourceAsStream("/localhost.p12"), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the platform defaults, and the server asks
        // for no client certificate.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 binds any free port, and backlog 0 takes the system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // A single "/" context receives every path, so one handler both records requests and
        // chooses each answer.
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            // GET parameters arrive in the raw query and POST parameters in the body, and both are
            // URL-decoded, so an encoded name=a b&c is recorded as "GET /get name=a b&c".
            requests.add(exchange.getRequestMethod() + " " + path + " " + URLDecoder.decode(query != null ? query : body, "UTF-8"));
            // transactionsList answers with a signed list holding "T1", verify answers with a
            // signed object for T1, and every other path answers the plain text "answer".
            String answer = path.endsWith("transactionsList") ? signed("false", "[\"T1\"]")
                    : path.endsWith("verify") ? signed("false", "{\"transactionId\":\"T1\"}") : "answer";
            byte[] bytes = answer.getBytes("UTF-8");
            // Only /fail gets status 500, which lets a test check openUrl's non-200 handling; the
            // length is the exact UTF-8 byte count.
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Built after start() so that getAddress() reports the port actually bound.
        base = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Locale.setDefault is JVM-wide and the device test sets JAPAN, so this keeps later tests
        // on US.
        Locale.setDefault(Locale.US);
    }

    /**
     * Polls up to 250 times with a 20 ms sleep, about 5 seconds, idling the main looper each pass
     * so work posted to the main thread runs; the final assert fails the test if the condition
     * never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void openUrlSendsGetAndPostParametersAndRejectsNon200() throws Exception {
        Bundle params = new Bundle();
        params.putString("name", "a b&c");
        // The same Bundle goes out as a query and as a body, and the recorded list shows identical
        // decoded parameters for both.
        assertEquals("answer", Util.openUrl(base + "get", Util.Method.get, params));
        assertEquals("answer", Util.openUrl(base + "post", Util.Method.post, params));
        assertEquals(List.of("GET /get name=a b&c", "POST /post name=a b&c"), requests);
        // The 500 from /fail surfaces as an HttpException rather than as a returned body.
        assertThrows(HttpException.class, () -> Util.openUrl(base + "fail", Util.Method.get, params));
    }

    @Test
    public void paymentPageChecksUnfinishedTransactionsAndVerifiesThem() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Verifying a signed transaction T0 should send exactly one GET to payment/verify carrying
        // appId=GAME1 and transfer=1.
        Payment.verifyTransaction("GAME1", "SECRET", "P1", base, signed("false", "{\"transactionId\":\"T0\"}"));
        await(() -> requests.size() == 1);
        assertTrue(requests.get(0), requests.get(0).startsWith("GET /payment/verify ") && requests.get(0).contains("appId=GAME1")
                && requests.get(0).contains("transfer=1"));
        // Cuts the signedRequest value out of the decoded record: 14 is the length of
        // "signedRequest=", and splitting on "&" stops at the next parameter; the value must
        // verify under SECRET and carry T0 and the player id P1 as snid.
        Bundle verified = Dorrara.parseSingedRequest(requests.get(0).substring(requests.get(0).indexOf("signedRequest=") + 14)
                .split("&")[0], "SECRET");
        assertEquals("T0", verified.getString("transactionId"));
        assertEquals("P1", verified.getString("snid"));

        final List<Bundle> completed = new ArrayList<Bundle>();
        WebViewDialog dialog = new WebViewDialog(activity, "GAME1", "P1", "SECRET", base, "payment/entercode", new Bundle(),
                new Payment.Callback() {
                    public void onComplate(Bundle values) {
                        completed.add(values);
                    }

                    public void onCancel() {
                    }

                    public void onError(String errorType, String errorCode) {
                    }
                });
        dialog.show();
        // Drops anything recorded while the dialog was shown, so that only the traffic caused by
        // the JavaScript interface call below is counted.
        requests.clear();
        ((WebViewDialog.JavaScriptInterface) shadowOf(Views.find(dialog.getWindow().getDecorView(), WebView.class))
                .getJavascriptInterface("Android")).checkUnfinishTransaction();
        // checkUnfinishTransaction, called through the interface the dialog registered as
        // "Android" on its WebView, should list transactions, verify T1 without transfer, then
        // verify it with transfer, report one Checking completion, and close the dialog.
        await(() -> completed.size() == 1 && requests.size() == 3);
        assertEquals(Payment.CallBackType_Checking, completed.get(0).getString("callback_type"));
        assertTrue(requests.get(0).startsWith("GET /payment/transactionsList ") && requests.get(0).contains("appId=GAME1"));
        assertTrue(requests.get(1).startsWith("GET /payment/verify ") && !requests.get(1).contains("transfer=1"));
        assertTrue(requests.get(2).startsWith("GET /payment/verify ") && requests.get(2).contains("transfer=1"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void urlHelpersEncodeParseAndSign() {
        Bundle params = new Bundle();
        params.putString("q", "a b&c=d");
        params.putString("empty", null);
        // Round trip through encodeUrl and decodeUrl keeps "&" and "=" inside a value, and a null
        // value comes back as an empty string.
        Bundle decoded = Util.decodeUrl(Util.encodeUrl(params));
        assertEquals("a b&c=d", decoded.getString("q"));
        assertEquals("", decoded.getString("empty"));
        // A null Bundle encodes to an empty string rather than throwing.
        assertEquals("", Util.encodeUrl(null));

        // Parameters in the fragment are read and percent-decoded, so c=%20x becomes " x".
        Bundle parsed = Util.parseUrl("rrconnect://vendor.example/callback#b=2&c=%20x");
        assertEquals("2", parsed.getString("b"));
        assertEquals(" x", parsed.getString("c"));
        // The two-argument form is given the scheme name and reads the query parameters, here a=3.
        assertEquals("3", Util.parseUrl("fbconnect://x/y?a=3", "fbconnect").getString("a"));
        // Input that does not parse as a URL yields an empty Bundle, not an exception.
        assertTrue(Util.parseUrl("not a url").isEmpty());

        // md5 returns the digest as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.md5("abc"));
        Bundle one = new Bundle();
        one.putString("a", "b");
        // sig joins each key=value pair and appends the secret before hashing, so {a: b} signs as
        // md5("a=bSECRET").
        assertEquals(Util.md5("a=bSECRET"), Util.sig(one, "SECRET"));
    }

    @Test
    public void deviceChecksFollowPermissionsAndNetwork() {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric reports an active network by default; setting the active network info to
        // null makes isOnline false.
        assertTrue(Util.isOnline(app));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Util.isOnline(app));

        // With neither permission granted getIMEI returns null, with ACCESS_WIFI_STATE it returns
        // the Wi-Fi address string, and once READ_PHONE_STATE is granted the device id takes
        // precedence.
        assertNull(Util.getIMEI(app));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        assertEquals("02:00:00:00:00:00", Util.getIMEI(app));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("IMEI1");
        assertEquals("IMEI1", Util.getIMEI(app));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // onConfigurationChanged with JAPAN must update both the JVM default locale and the locale
        // in the activity's resource configuration.
        Dorrara.onConfigurationChanged(new Configuration(), activity, Locale.JAPAN);
        assertEquals(Locale.JAPAN, Locale.getDefault());
        assertEquals(Locale.JAPAN, activity.getBaseContext().getResources().getConfiguration().locale);
    }
}
