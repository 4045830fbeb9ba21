package kr.co.elnerix.sdk.auth.platforms.android;

/**
 * IAuthAndroid
 */
public interface IAuthAndroid {

    /**
     * 인증 시작
     *
     * @param serviceKind 서비스 구분
     * @param serviceCode 서비스 코드
     * @param secretKey   암호화 키
     */
    public void startAuth(String serviceKind, String serviceCode, String secretKey);
}
