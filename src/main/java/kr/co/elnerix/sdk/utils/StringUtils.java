/*
 * Returns a UI string in the current language. Each Resources constant holds an index into the
 * Kor, Jpn and Eng string arrays, and getString picks the array from Utils.getLanguage. Any
 * language other than Korean or Japanese falls back to English.
 */
package kr.co.elnerix.sdk.utils;

import android.text.TextUtils;

import kr.co.elnerix.sdk.strings.Eng;
import kr.co.elnerix.sdk.strings.Jpn;
import kr.co.elnerix.sdk.strings.Kor;

public class StringUtils {

    public enum Resources {
        COMMON_CONFIRM(0),
        COMMON_CANCEL(1),
        COMMON_YES(2),
        COMMON_NO(3),
        COMMON_ALERT(4),
        ERROR_UNKNOWN(10),
        ERROR_NETWORK(11),
        LOGIN_SUCCESS(20),
        LOGIN_FAIL(21),
        LOGIN_GUEST(22);
        /**
         * This value is used as a direct array index, so it must be in range in all three arrays.
         * For example, LOGIN_GUEST reads element 22.
         */
        final int nativeInt;

        Resources(int ni) {
            nativeInt = ni;
        }
    }

    public static String getString(Resources resource) {
        String currentLanguage = Utils.getLanguage();
        return TextUtils.equals(currentLanguage, Utils.Language.KOR) ? Kor.STRING[resource.nativeInt] : TextUtils.equals(currentLanguage, Utils.Language.JPN) ? Jpn.STRING[resource.nativeInt] : Eng.STRING[resource.nativeInt];
    }
}
