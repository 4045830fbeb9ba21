package kr.soldelin.am_db.g13000126;

import android.view.View;
import android.view.ViewGroup;

/**
 * Finds the views the SDKs build in code (they have no ids) in a dialog's or activity's view tree.
 */
public class Views {
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
