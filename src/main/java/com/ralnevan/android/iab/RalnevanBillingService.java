/*
 * Specializes the in-app billing service so that purchase-state notifications go to the shared
 * GoogleInAppBillingController and a start with no intent shuts the service down instead of
 * reaching the base class.
 */
package com.ralnevan.android.iab;

import android.content.Intent;

import com.ralnevan.android.GoogleInAppBillingController;
import com.ralnevan.android.utils.MLog;

public class RalnevanBillingService extends BillingService {
	private static final String TAG = "RalnevanBillingService";
	
	@Override
	protected void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
		BillingRequest request = getSentRequest(requestId);
		
		super.checkResponseCode(requestId, responseCode);
		if (request != null && responseCode != Consts.ResponseCode.RESULT_OK) {
			String reason = "failed:"+responseCode.toString();
			if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				// user canceled case
			}
		}
	}
	
	
    /* (non-Javadoc)
     * 
     * @see android.app.Service#onStart(android.content.Intent, int) */
    @Override
    public void onStart(Intent intent, int startId) {
        MLog.i(TAG, "Received start id " + startId + ": " + intent);

        // A null intent is never passed to the base onStart; the service stops itself instead.
        if (intent == null) {
            MLog.w(TAG, "Stopping self service as null intent was received.");
            stopSelf();
        }
        else {
            super.onStart(intent, startId);
        }
    }
    
	@Override
	protected void purchaseStateChanged(int startId, String signedData, String signature) {
		GoogleInAppBillingController controller = GoogleInAppBillingController.getInstance();
		
		// The same signed data and signature go to the controller twice: first stored, with this
		// service as the context, then processed.
		controller.storeOrphanedData(signedData, signature, this);
		
		controller.purchaseStateChanged(signedData, signature);
	}
}
