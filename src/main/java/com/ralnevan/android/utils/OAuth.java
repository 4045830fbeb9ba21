/*
 * Signs requests in the OAuth 1.0 HMAC-SHA1 form. completeRequest puts the protocol parameters
 * into the caller's key-sorted map, builds the signature base string from the method, the URL and
 * those parameters, and adds the signature keyed by both secrets. It then keeps that very map, so
 * getQueryStrings gives the signed query only after completeRequest has run, and an empty string
 * before.
 */
package com.ralnevan.android.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0 request signing (HMAC-SHA1) with the SDK's credentials.
 */
public class OAuth {
    private static final String TAG = "OAuth";

    private Credentials mCredentials = new Credentials();
    private TreeMap<String, String> mParams = new TreeMap<String, String>();

    public void setCredentials(Credentials credentials) {
        mCredentials = credentials;
    }

    /**
     * Adds the OAuth parameters and the signature of the request to params.
     */
    public void completeRequest(String method, String url, TreeMap<String, String> params) {
        params.put("oauth_consumer_key", mCredentials.getConsumerKey());
        params.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        params.put("oauth_version", "1.0");
        if (mCredentials.getToken().length() > 0) {
            params.put("oauth_token", mCredentials.getToken());
        }
        String baseString = method.toUpperCase() + "&" + encode(url) + "&" + encode(join(params));
        // The key is both secrets, each encoded and joined by '&': consumer secret cs and token
        // secret ts give cs&ts.
        String key = encode(mCredentials.getConsumerSecret()) + "&" + encode(mCredentials.getTokenSecret());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            params.put("oauth_signature", Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP));
        } catch (Exception e) {
            // On failure the error is logged, and params keeps every OAuth field except
            // oauth_signature.
            MLog.e(TAG, "signing error:", e);
        }
        mParams = params;
    }

    /**
     * Every parameter, percent-encoded, joined with "&".
     */
    public String getQueryStrings() {
        return join(mParams);
    }

    private static String join(TreeMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(encode(entry.getKey())).append("=").append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String text) {
        try {
            // URLEncoder writes a space as +, leaves * alone and escapes ~. These replaces give
            // OAuth's percent-encoding: "a b*~" becomes a%20b%2A~.
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
