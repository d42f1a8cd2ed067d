/*
 * Barcode driver for TC5x devices that receives scans as system broadcasts instead of through a
 * vendor library. setupScanner registers a receiver on the activity for action "barcodescan" in
 * the default category. Each broadcast's barcode is read from one of two DataWedge extras and
 * handed to onBarcodeScanned. shutdownScanner unregisters that same receiver object, so it must
 * follow setupScanner on the same instance.
 */
package com.galritro.apac.smartjobs.scanning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Class for TC5x Driver
 */
public class ScannerTC5X implements ScannerInterface {
    // IntentAction
    private final String intentAction = "barcodescan";

    // Define a instance of BroadcastReciever
    BroadcastReceiver tc5xBarcodeBroadcastReceiver = null;

    @Override
    public void setupScanner(final ScannerActivity scannerActivity) throws Exception {
        // Setup BarcodeReceiver
        this.tc5xBarcodeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get Barcode value and show
                String barcodeValue = "";

                // The value stays "" when the intent or its extras are missing, or when neither
                // key holds text, so subclasses receive an empty string rather than null.
                if (intent != null && intent.getExtras() != null) {
                    String motorolaValue = intent.getExtras().getString("com.motorolasolutions.emdk.datawedge.data_string");
                    String symbolValue = intent.getExtras().getString("com.symbol.datawedge.data_string");
                    // The motorolasolutions key wins. The symbol key is used only when the first
                    // is null or empty.
                    if (motorolaValue != null && !motorolaValue.isEmpty()) {
                        barcodeValue = motorolaValue;
                    } else if (symbolValue != null && !symbolValue.isEmpty()) {
                        barcodeValue = symbolValue;
                    }
                }

                // This is called for every matching broadcast, including ones that carried no
                // barcode.
                scannerActivity.onBarcodeScanned(barcodeValue);
            }
        };

        // Setup intentFilter
        IntentFilter intentFilter = new IntentFilter();
        // Only intents with this action that match the default category reach the receiver.
        intentFilter.addCategory("android.intent.category.DEFAULT");
        intentFilter.addAction(this.intentAction);

        // Register the BroadcastReceiver
        scannerActivity.registerReceiver(this.tc5xBarcodeBroadcastReceiver, intentFilter);
    }

    /**
     * Any exception from unregistering, for example when setup never ran, propagates to
     * ScannerActivity, which prints it.
     */
    @Override
    public void shutdownScanner(ScannerActivity activity) throws Exception {

        // Cancel the Registration of BroadcastReceiver
        activity.unregisterReceiver(this.tc5xBarcodeBroadcastReceiver);
    }

}
