/*
 * Hashes text to a lower-case SHA-1 hex string.
 */
package com.ralnevan.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Crypt {
    private static final String TAG = "Crypt";

    /**
     * Lower-case hex SHA-1 of the UTF-8 text.
     */
    public static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking turns a signed byte into 0 to 255, and %02x pads it to two digits: -1
                // becomes ff and 10 becomes 0a. The 20-byte digest therefore always gives 40
                // characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            MLog.e(TAG, "sha1 error:", e);
        } catch (UnsupportedEncodingException e) {
            MLog.e(TAG, "sha1 error:", e);
        }
        // This is reached only after a catch has logged the error, so failure yields an empty
        // string instead of an exception.
        return "";
    }
}
