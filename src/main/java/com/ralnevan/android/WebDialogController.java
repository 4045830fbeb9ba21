package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * Controller of the SDK's web dialogs other than the login dialog; none is open on this side, so
 * pausing has nothing to do.
 */
public class WebDialogController {
    private static WebDialogController sInstance = null;

    public static synchronized WebDialogController getInstance() throws SDKException {
        if (!Platform.getInstance().isReady()) {
            throw new SDKException("Platform is not initialized.");
        }
        if (sInstance == null) {
            sInstance = new WebDialogController();
        }
        return sInstance;
    }

    public void onPause() {
    }
}
