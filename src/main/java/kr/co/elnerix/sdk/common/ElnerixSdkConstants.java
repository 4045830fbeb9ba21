package kr.co.elnerix.sdk.common;

public class ElnerixSdkConstants {

    /**
     * Version Information.
     */
    public static final String VERSION = "0.1.1";

    public static boolean DEBUG = false;

    /**
     * API Request Message display flag
     */
    public static boolean IS_SHOW_MESSAGE = false;

    /**
     * 팝업 창을 닫는 action
     */
    public static final String ACTION_DIALOG_CLOSE = "nowcomsdk://close";

    public static final String ACTION_GUEST_LOGIN = "nowcomsdk://guest";

    /**
     * 인증 성공 action
     */
    public static final String ACTION_AUTH_SUCCESS = "nowcomsdk://success";

    /**
     * 전체화면으로 열기 명령
     */
    public static final String ACTION_FULL_BROWSER = "nowcomsdk://fullpage?url=";

    public class Error {
        public static final String UNKNOWN = "-1";
        public static final String NETWORK_CONNECT = "-2";
        public static final String LOGIN = "-3";
    }
}
