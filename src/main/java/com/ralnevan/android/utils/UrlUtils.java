/*
 * Parses the query part of a URL into a Bundle of decoded strings; a URL with no '?' gives an
 * empty Bundle.
 */
package com.ralnevan.android.utils;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UrlUtils {
    private static final String TAG = "UrlUtils";

    /**
     * The URL's query parameters, decoded; a key without a value maps to "".
     */
    public static Bundle parseUrl(String url) {
        Bundle bundle = new Bundle();
        int start = url.indexOf('?');
        if (start < 0) {
            return bundle;
        }
        for (String pair : url.substring(start + 1).split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            // Limit 2 keeps any later '=' in the value: x?a=1&b&c=d=e gives a=1, b as an empty
            // string, and c=d=e. A repeated key keeps its last value.
            String[] kv = pair.split("=", 2);
            try {
                // URLDecoder also turns '+' into a space. A malformed % escape throws
                // IllegalArgumentException out of this method.
                bundle.putString(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                MLog.e(TAG, "decode error:", e);
            }
        }
        return bundle;
    }
}
