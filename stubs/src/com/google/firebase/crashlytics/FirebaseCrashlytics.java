/*
 * Stand-in for FirebaseCrashlytics of Firebase Crashlytics (com.google.firebase.crashlytics),
 * which no registry serves here. It sends nothing anywhere: while collection is enabled, a
 * recorded exception is written to the log with the custom keys set so far. Only the members the
 * project calls.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new TreeMap<>();
    private boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * No cap on keys here; Crashlytics keeps at most 64.
     */
    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void recordException(Throwable throwable) {
        if (collectionEnabled) {
            Log.e(TAG, "Recorded exception, keys " + customKeys, throwable);
        }
    }
}
