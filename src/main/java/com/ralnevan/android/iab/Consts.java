/*
 * Holds the billing constants: the response codes, the two broadcast actions and the extra keys
 * the billing classes read.
 */
package com.ralnevan.android.iab;

/**
 * The market billing service's response codes, actions and extras.
 */
public class Consts {
    /**
     * The order of these constants is the wire format, since valueOf(int) indexes values() by
     * position. For example, 0 gives RESULT_OK, 3 gives RESULT_BILLING_UNAVAILABLE, and -1 or 7
     * gives RESULT_ERROR. This overload sits beside the enum's built-in valueOf(String).
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * An unknown code is RESULT_ERROR.
         */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    public static final String INAPP_REQUEST_ID = "request_id";
    public static final String INAPP_RESPONSE_CODE = "response_code";
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    public static final String INAPP_SIGNATURE = "inapp_signature";
}
