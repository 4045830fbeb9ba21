/*
 * Relays the billing service's two broadcasts, response codes and purchase-state changes, to a
 * started service. Any other action is dropped.
 */
package com.ralnevan.android.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the market billing service's broadcasts (response codes and purchase-state changes) to
 * RalnevanBillingService.
 */
public class BillingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Consts.ACTION_RESPONSE_CODE.equals(action) || Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            // The new intent keeps the broadcast's action and is aimed at the service class, and
            // putExtras copies every extra, so the service reads the same keys.
            Intent service = new Intent(action);
            service.setClass(context, RalnevanBillingService.class);
            service.putExtras(intent);
            context.startService(service);
        }
    }
}
