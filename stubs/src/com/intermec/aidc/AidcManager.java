/*
 * Stand-in for AidcManager of the Intermec AIDC scanner SDK (com.intermec.aidc), which no registry
 * serves here. There is no scanner service to bind to: connectService connects at once and calls
 * back onConnect, after which BarcodeReaders can be made. Only the members the project calls.
 */
package com.intermec.aidc;

import android.content.Context;

public final class AidcManager {
    private static IServiceListener listener;

    private AidcManager() {
    }

    public interface IServiceListener {
        void onConnect();

        void onDisconnect();
    }

    public static void connectService(Context context, IServiceListener serviceListener) {
        listener = serviceListener;
        serviceListener.onConnect();
    }

    /** Closes every reader still open, and calls back onDisconnect. */
    public static void disconnectService() {
        IServiceListener connected = listener;
        listener = null;
        BarcodeReader.closeAll();
        if (connected != null) {
            connected.onDisconnect();
        }
    }

    static boolean isConnected() {
        return listener != null;
    }
}
