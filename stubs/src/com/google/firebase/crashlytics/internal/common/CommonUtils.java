/*
 * Stand-in for CommonUtils of Firebase Crashlytics' internals
 * (com.google.firebase.crashlytics.internal.common), which no registry serves here. Only the
 * members the project calls.
 */
package com.google.firebase.crashlytics.internal.common;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class CommonUtils {
    private CommonUtils() {
    }

    /** Hides the soft keyboard shown for the view's window. */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
