package com.ralnevan.android.kr;

import android.app.Activity;

import com.ralnevan.android.Error;

/**
 * Stand-in for the Korean T-store billing module that KRTStoreController loads by name. The store is
 * not here, so every purchase answers unpaid through onError.
 */
public class KRTStoreControllerImpl {
    private static KRTStoreControllerImpl sInstance = null;

    public static KRTStoreControllerImpl getInstance() {
        if (sInstance == null) {
            sInstance = new KRTStoreControllerImpl();
        }
        return sInstance;
    }

    public void initialize(Activity activity) {
    }

    public void onRestart() {
    }

    public void onStop() {
    }

    public void purchaseItem(String appId, String productId, String transactionId, String price, String bpIp, int bpPort,
            KRTStoreController.OnPurchaseComplete onComplete) {
        Error error = new Error();
        error.setCode(402);
        error.setDescription("unpaid: the T-store billing module is not available");
        onComplete.onError(error);
    }
}
