/*
 * Holds the four strings OAuth signs with. Each starts empty, so OAuth can read them before any
 * setter runs.
 */
package com.ralnevan.android.utils;

/**
 * The OAuth consumer key and secret, and the user's token and secret.
 */
public class Credentials {
    private String mConsumerKey = "";
    private String mConsumerSecret = "";
    /**
     * An empty token means an unauthenticated call: OAuth adds oauth_token only when this is
     * non-empty. The token secret still goes after the '&' in the signing key.
     */
    private String mToken = "";
    private String mTokenSecret = "";

    public String getConsumerKey() {
        return mConsumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        mConsumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return mConsumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        mConsumerSecret = consumerSecret;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getTokenSecret() {
        return mTokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        mTokenSecret = tokenSecret;
    }
}
