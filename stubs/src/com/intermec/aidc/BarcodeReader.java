/*
 * Stand-in for BarcodeReader of the Intermec AIDC scanner SDK (com.intermec.aidc), which no
 * registry serves here. A reader needs the connected service (AidcManager.connectService); a read
 * reaches the listeners of every open, enabled reader. With no scanner here, a test or a run hands
 * it a read through dispatchBarcode(String). Only the members the project calls, and that hook.
 */
package com.intermec.aidc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BarcodeReader {
    private static final List<BarcodeReader> openReaders = new CopyOnWriteArrayList<>();

    private final List<BarcodeReadListener> listeners = new CopyOnWriteArrayList<>();
    private boolean scannerEnabled;

    public BarcodeReader() throws BarcodeReaderException {
        if (!AidcManager.isConnected()) {
            throw new BarcodeReaderException("The AIDC service is not connected");
        }
        openReaders.add(this);
    }

    public void setScannerEnable(boolean enable) {
        scannerEnabled = enable;
    }

    public boolean isScannerEnabled() {
        return scannerEnabled;
    }

    public void addBarcodeReadListener(BarcodeReadListener listener) {
        listeners.add(listener);
    }

    public void close() {
        scannerEnabled = false;
        openReaders.remove(this);
    }

    static void closeAll() {
        for (BarcodeReader reader : openReaders) {
            reader.close();
        }
    }

    /**
     * Hands a scanned barcode to the listeners of every open, enabled reader, on the calling
     * thread, as the scanner would. Returns whether any reader took it.
     */
    public static boolean dispatchBarcode(String barcodeData) {
        boolean read = false;
        for (BarcodeReader reader : openReaders) {
            if (reader.scannerEnabled) {
                read = true;
                BarcodeReadEvent event = new BarcodeReadEvent(barcodeData);
                for (BarcodeReadListener listener : reader.listeners) {
                    listener.barcodeRead(event);
                }
            }
        }
        return read;
    }
}
