package kr.co.elnerix.sdk.auth.platforms.unity;

public interface IAuthUnity {

    /**
     * Unity에서 호출할 LogIn method
     *
     * @param unityObject Unity3D에서 콜백 받을 gameobject 명
     * @param serviceKind 회원 서비스 종류.
     * @param serviceCode 현재 서비스 식별자.
     * @param secretKey   서비스키.
     */
    void startAuth(String unityObject, String serviceKind, String serviceCode, String secretKey);

}
