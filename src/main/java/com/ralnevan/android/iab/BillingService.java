package com.ralnevan.android.iab;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralnevan.android.utils.MLog;

import java.util.HashMap;

/**
 * Receives the market billing service's answers: response codes for the requests sent, and
 * purchase-state changes.
 */
public abstract class BillingService extends Service {
    private static final String TAG = "BillingService";

    private static final HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();

    /**
     * A request sent to the market billing service, waiting for its response code.
     */
    public class BillingRequest {
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
        }
    }

    protected BillingRequest getSentRequest(long requestId) {
        return sSentRequests.get(requestId);
    }

    /**
     * Hands the response code to the request it answers and forgets the request.
     */
    protected void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
        MLog.i(TAG, "request " + requestId + ": " + responseCode);
        BillingRequest request = sSentRequests.remove(requestId);
        if (request != null) {
            request.responseCodeReceived(responseCode);
        }
    }

    protected abstract void purchaseStateChanged(int startId, String signedData, String signature);

    @Override
    public void onStart(Intent intent, int startId) {
        String action = intent.getAction();
        if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            long requestId = intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1);
            int responseCode = intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal());
            checkResponseCode(requestId, Consts.ResponseCode.valueOf(responseCode));
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(startId, intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
                    intent.getStringExtra(Consts.INAPP_SIGNATURE));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
