/*
 * Kor texts in the same slots as the Eng table, with the same null gaps at 5 to 9 and 12 to 19.
 */
package kr.co.elnerix.sdk.strings;

/**
 * Kor texts, indexed by StringUtils.Resources.nativeInt.
 */
public class Kor {
    public static final String[] STRING = {
        "확인", "취소", "예", "아니오", "알림", null, null, null, null, null,
        "알 수 없는 오류가 발생했습니다.", "네트워크 연결을 확인해 주세요.", null, null, null, null, null, null, null, null,
        "로그인되었습니다.", "로그인에 실패했습니다.", "게스트로 로그인되었습니다."
    };
}
