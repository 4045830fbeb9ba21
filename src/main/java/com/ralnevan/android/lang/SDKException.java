/*
 * A checked exception with only a message, caught around login controller calls.
 */
package com.ralnevan.android.lang;

public class SDKException extends Exception {
    private static final long serialVersionUID = 1L;

    public SDKException(String message) {
        super(message);
    }
}
