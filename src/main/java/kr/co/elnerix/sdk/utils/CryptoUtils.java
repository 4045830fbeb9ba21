package kr.co.elnerix.sdk.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <strong>CryptoUtils</strong>은 데이터 블록의 암호화, 복호화 과정과 전자 서명을 사용하기 위한 클래스를 제공합니다.
 */
public class CryptoUtils {

    private static final String TAG = CryptoUtils.class.getSimpleName();
    private static final String ENCODING_UTF_8 = "UTF-8";
    private static final String ALGORITHM_HMAC_MD5 = "HmacMD5";
    private static final String ALGORITHM_MD5 = "MD5";
    private static final String ALGORITHM_AES = "AES";
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS7Padding";

    /**
     * <p><strong>{@code spec}</strong>의 키값으로 <strong>{@code stringToHash}</strong>를 해쉬한다. 전자 서명을 할때 사용한다.
     *
     * @param spec         해쉬키
     * @param stringToHash 해쉬 할 문자열
     * @return 해쉬 결과값
     */
    public static String getHMacMD5(String spec, String stringToHash) {

        String sEncodedString = null;
        try {
            SecretKeySpec keySpec = new SecretKeySpec(spec.getBytes(ENCODING_UTF_8), ALGORITHM_HMAC_MD5);
            Mac mac = Mac.getInstance(ALGORITHM_HMAC_MD5);
            mac.init(keySpec);

            byte[] rawHmac = mac.doFinal(stringToHash.getBytes("ASCII"));
            StringBuffer oSbReturn = new StringBuffer();
            for (int i = 0; i < rawHmac.length; i++) {
                String strTemp = Integer.toHexString(rawHmac[i] & 0XFF);
                if (strTemp.length() == 1) {
                    oSbReturn.append('0');
                }
                oSbReturn.append(strTemp);
            }
            sEncodedString = oSbReturn.toString();
        } catch (UnsupportedEncodingException e) {
            NLog.e(TAG, "UnsupportedEncodingException : ", e);
        } catch (InvalidKeyException e) {
            NLog.e(TAG, "InvalidKeyException : ", e);
        } catch (NoSuchAlgorithmException e) {
            NLog.e(TAG, "NoSuchAlgorithmException : ", e);
        }
        return sEncodedString;
    }

    /**
     * <p>Rijndael(AES), MD5 IV로 {@code key} 키로 {@code source} 값을 { base64 }형식으로 암호화 한다.
     *
     * @param key    AES 암호화 키
     * @param source AES 암호화 문자열
     * @return AES로 암호화 된 { base64} 형식의 결과값
     * @throws Exception 이 메소드는 다음과 같은 오류가 발생 할 수 있다.
     *                   <ul>
     *                   <li>{@code key} 또는  {@code source}가 빈 문자열, { NULL}의 경우</li>
     *                   <li>지원하지 않는 암호화 방식의 경우</li>
     *                   <li>IV 생성시 사용된 암호화 방식에 문제가 있는 경우</li>
     *                   <li>암호화에 문제가 있는 경우 ({@code key} 잘못된 형식)</li>
     *                   </ul>
     */
    public static String encryptAES(String key, String source) throws Exception {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(source)) {
            throw new Exception("The key can not be null or an empty string.");
        }

        MessageDigest md = MessageDigest.getInstance(ALGORITHM_MD5);
        SecretKeySpec specKey = new SecretKeySpec(key.getBytes(ENCODING_UTF_8), ALGORITHM_AES);
        IvParameterSpec algoParams = new IvParameterSpec(md.digest(key.getBytes(ENCODING_UTF_8)));
        Cipher rijndael = Cipher.getInstance(CIPHER_TRANSFORMATION);
        rijndael.init(Cipher.ENCRYPT_MODE, specKey, algoParams);

        byte[] bytes = source.getBytes(ENCODING_UTF_8);
        return Base64.encodeToString(rijndael.doFinal(bytes), Base64.DEFAULT);
    }

    /**
     * <p>Rijndael(AES), MD5 IV로 { base64} { cipher} 값을 {@code key}를 이용하여 복호화 한다.
     *
     * @param key    AES 복호화 키
     * @param cipher { Base64} encrypt된  결과 값
     * @return 복호화된 문자열
     * @throws Exception 이 메소드는 다음과 같은 오류가 발생 할 수 있다.
     *                   <ul>
     *                   <li>{@code key} 또는  {@code cipher}가 빈 문자열, { NULL}의 경우</li>
     *                   <li>지원하지 않는 암호화 방식의 경우</li>
     *                   <li>IV 생성시 사용된 암호화 방식에 문제가 있는 경우</li>
     *                   <li>복호화에 문제가 있는 경우 ({@code cipher} 잘못된 형식)</li>
     *                   </ul>
     */
    public static String decryptAES(String key, String cipher) throws Exception {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(cipher)) {
            throw new Exception("The cipher string can not be null or an empty string.");
        }

        MessageDigest md = MessageDigest.getInstance(ALGORITHM_MD5);
        SecretKeySpec specKey = new SecretKeySpec(key.getBytes(ENCODING_UTF_8), ALGORITHM_AES);

        IvParameterSpec iv = new IvParameterSpec(md.digest(key.getBytes(ENCODING_UTF_8)));

        Cipher rijndael = Cipher.getInstance(CIPHER_TRANSFORMATION);
        rijndael.init(Cipher.DECRYPT_MODE, specKey, iv);

        byte[] decodedValue = Base64.decode(cipher, Base64.DEFAULT);
        byte[] plain = rijndael.doFinal(decodedValue);
        return new String(plain, ENCODING_UTF_8);
    }

}
