/*
 * Eng text table indexed by resource number. Slots 0 to 4, 10 and 11, and 20 to 22 are filled, and
 * the slots between hold null.
 */
package kr.co.elnerix.sdk.strings;

/**
 * Eng texts, indexed by StringUtils.Resources.nativeInt.
 */
public class Eng {
    public static final String[] STRING = {
        "OK", "Cancel", "Yes", "No", "Notice", null, null, null, null, null,
        "An unknown error has occurred.", "Please check your network connection.", null, null, null, null, null, null, null, null,
        "You are logged in.", "Login failed.", "You are logged in as a guest."
    };
}
