/*
 * Checks the SDK's helpers without a server: CryptoUtils signing and AES round trips, language
 * choice and localized strings from the JVM's default Locale, and the text settings of
 * NProgressSpinnerDialog. The locale test changes a JVM-wide default, so resetLocale restores
 * Locale.US after every test.
 */
package kr.co.elnerix.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import kr.soldelin.am_db.g13000126.Views;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @After
    public void resetLocale() {
        // Locale.setDefault is process-wide, so without this the last locale set here would stay
        // in effect for the tests that run next.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void cryptoSignsAndRoundTrips() throws Exception {
        // A standard HMAC-MD5 test vector: the key "Jefe" with this text gives this lowercase hex
        // value.
        assertEquals("750c783e6ab0b503eaa86e310a5db738", CryptoUtils.getHMacMD5("Jefe", "what do ya want for nothing?"));
        String key = "0123456789abcdef";
        // Korean text checks that multi-byte characters survive encryption and decryption with the
        // same key.
        String cipher = CryptoUtils.encryptAES(key, "회원 42");
        assertNotEquals("회원 42", cipher);
        assertEquals("회원 42", CryptoUtils.decryptAES(key, cipher));
        // An empty key, null text, a null key and an empty cipher text each throw rather than
        // return a value.
        assertThrows(Exception.class, () -> CryptoUtils.encryptAES("", "text"));
        assertThrows(Exception.class, () -> CryptoUtils.encryptAES(key, null));
        assertThrows(Exception.class, () -> CryptoUtils.decryptAES(null, cipher));
        assertThrows(Exception.class, () -> CryptoUtils.decryptAES(key, ""));
    }

    @Test
    public void languageAndTextsFollowTheLocale() {
        Locale.setDefault(Locale.KOREA);
        assertEquals(Utils.Language.KOR, Utils.getLanguage());
        assertEquals("로그인되었습니다.", StringUtils.getString(StringUtils.Resources.LOGIN_SUCCESS));
        // Locale.JAPANESE has no country, so the language alone selects JPN.
        Locale.setDefault(Locale.JAPANESE);
        assertEquals(Utils.Language.JPN, Utils.getLanguage());
        assertEquals("ログインに失敗しました。", StringUtils.getString(StringUtils.Resources.LOGIN_FAIL));
        // French falls back to ENG, and every resource must give non-empty text there.
        Locale.setDefault(Locale.FRANCE);
        assertEquals(Utils.Language.ENG, Utils.getLanguage());
        for (StringUtils.Resources resource : StringUtils.Resources.values()) {
            assertTrue(resource.name(), StringUtils.getString(resource).length() > 0);
        }
    }

    @Test
    public void spinnerShowsItsTextOnlyWhenItHasOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NProgressSpinnerDialog spinner = new NProgressSpinnerDialog(activity, NProgressSpinnerDialog.Style.SMALL);
        spinner.show();
        TextView text = Views.find(spinner.getWindow().getDecorView(), TextView.class);
        // Without setText, the text view is GONE.
        assertEquals(View.GONE, text.getVisibility());
        spinner.dismiss();

        // The setters run while the spinner is dismissed. The TextView found earlier is checked
        // again after the next show, so the settings must reach the dialog's existing views.
        spinner.setText("Loading");
        spinner.setTextColor(Color.YELLOW);
        spinner.setTextSize(20f);
        spinner.setOrientation(LinearLayout.HORIZONTAL);
        spinner.show();
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("Loading", text.getText().toString());
        assertEquals(Color.YELLOW, text.getCurrentTextColor());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) text.getParent()).getOrientation());
        // In horizontal layout the text sits beside the spinner, with 10 px of left padding and
        // none on top.
        assertEquals(10, text.getPaddingLeft());
        assertEquals(0, text.getPaddingTop());
    }
}
