/*
 * Lifecycle hooks a purchase implementation provides: initialize with the activity, then onRestart
 * and onStop as the activity restarts and stops.
 */
package com.ralnevan.android;

import android.app.Activity;

public interface PurchaseController {
    public void initialize(Activity activity);
    public void onRestart();
    public void onStop();
}
