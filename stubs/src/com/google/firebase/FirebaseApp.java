/*
 * Stand-in for FirebaseApp of Firebase (com.google.firebase), which no registry serves here. There
 * is one default app; as there is no Firebase start-up provider here, getInstance() gives it even
 * before initializeApp. It keeps its settings and sends nothing anywhere. Only the members the
 * project calls.
 */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static final String TAG = "FirebaseApp";
    private static final FirebaseApp DEFAULT = new FirebaseApp();

    private boolean dataCollectionDefaultEnabled = true;

    private FirebaseApp() {
    }

    public static FirebaseApp initializeApp(Context context) {
        Log.i(TAG, "Default app initialised (stand-in: no data is sent)");
        return DEFAULT;
    }

    public static FirebaseApp getInstance() {
        return DEFAULT;
    }

    public boolean isDataCollectionDefaultEnabled() {
        return dataCollectionDefaultEnabled;
    }

    /**
     * Kept in memory only, unlike Firebase, which stores it across restarts.
     */
    public void setDataCollectionDefaultEnabled(boolean enabled) {
        dataCollectionDefaultEnabled = enabled;
    }

    public void setAutomaticResourceManagementEnabled(boolean enabled) {
        Log.d(TAG, "Automatic resource management " + (enabled ? "on" : "off"));
    }
}
