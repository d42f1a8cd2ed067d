/*
 * Barcode driver built on the Intermec AIDC library. setupScanner only asks AidcManager to connect
 * to its service. The BarcodeReader is created, enabled and given a read listener later, inside
 * the onConnect callback, so bcr stays null until the connection arrives. Each read is posted to
 * the activity's UI thread and then passed to onBarcodeScanned. shutdownScanner closes the reader
 * if it exists and is enabled, then disconnects the service.
 */
package com.galritro.apac.smartjobs.scanning;

import com.intermec.aidc.AidcManager;
import com.intermec.aidc.BarcodeReadEvent;
import com.intermec.aidc.BarcodeReadListener;
import com.intermec.aidc.BarcodeReader;
import com.intermec.aidc.BarcodeReaderException;

import timber.log.Timber;

/**
 * Class for CN51 Driver
 */
public class ScannerCN51 implements ScannerInterface {

    /**
     * Null until onConnect runs, which is why shutdownScanner checks for null: the activity can be
     * destroyed before the service connects.
     */
    private BarcodeReader bcr;

    @Override
    public void setupScanner(final ScannerActivity scannerActivity) throws Exception {

        try {
            AidcManager.connectService(scannerActivity, new AidcManager.IServiceListener() {
                @Override
                public void onConnect() {
                    Timber.d("CONNECTED!");
                    try {
                        bcr = new BarcodeReader();
                        bcr.setScannerEnable(true);
                        bcr.addBarcodeReadListener(new BarcodeReadListener() {
                            @Override
                            public void barcodeRead(BarcodeReadEvent bcrEv) {
                                final String scannedCode = bcrEv.getBarcodeData();
                                // Posting through runOnUiThread makes onBarcodeScanned run on the
                                // main thread, where subclasses may update views.
                                scannerActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        scannerActivity.onBarcodeScanned(scannedCode);
                                    }
                                });
                            }
                        });
                    } catch (BarcodeReaderException e) {
                        // If the constructor throws, bcr stays null. If a later step throws, bcr
                        // is set but may be disabled or have no listener.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDisconnect() {
                    Timber.d("DISCONNECTED!");
                }
            });
        } catch (Exception e) {
            throw e;
        }
    }


    @Override
    public void shutdownScanner(ScannerActivity activity) throws Exception {

        try {
            // The reader is closed only when it exists and reports itself enabled.
            if (this.bcr != null && this.bcr.isScannerEnabled()) {
                Timber.d("CLOSED!");
                this.bcr.close();
            }

            // The service is disconnected even when no reader was ever created.
            AidcManager.disconnectService();
        } catch (Exception e) {
            throw e;
        }

    }

}
