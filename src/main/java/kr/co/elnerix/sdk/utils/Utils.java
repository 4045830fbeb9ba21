/*
 * Small static helpers. They map the default locale to one of three language tags, which are used
 * for string lookup and the Accept-Language header. They also test for an xlarge screen and return
 * the SDK version.
 */
package kr.co.elnerix.sdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

import kr.co.elnerix.sdk.common.ElnerixSdkConstants;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    public static String getLanguage() {
        Locale l = Locale.getDefault();
        String currentLanguage = l.getLanguage();
        // Only the language part of the locale is compared. For example, a default locale of ja_JP
        // gives "ja" and returns JPN ("ja-jp"), ko_KR returns KOR, and fr_FR returns ENG.
        return !TextUtils.equals(currentLanguage, Locale.KOREA.getLanguage()) && !TextUtils.equals(currentLanguage, Locale.KOREAN.getLanguage()) ? (
                !TextUtils.equals(currentLanguage, Locale.JAPAN.getLanguage()) && !TextUtils.equals(currentLanguage, Locale.JAPANESE.getLanguage()) ? Language.ENG : Language.JPN)
                : Language.KOR;
    }

    public static boolean isTablet(Context context) {
        int xlargeBit = Configuration.SCREENLAYOUT_SIZE_XLARGE;
        Configuration config = context.getResources().getConfiguration();
        // The screen-size values are SMALL 1, NORMAL 2, LARGE 3 and XLARGE 4. Masking with 4
        // therefore matches XLARGE only: LARGE gives 3 & 4 = 0, so it does not count as a tablet.
        return (config.screenLayout & xlargeBit) == xlargeBit;
    }

    public class Language {
        public static final String KOR = "ko-kr";
        public static final String JPN = "ja-jp";
        public static final String ENG = "en-us";
    }

    public static String getVersion() {
        return ElnerixSdkConstants.VERSION;
    }
}
