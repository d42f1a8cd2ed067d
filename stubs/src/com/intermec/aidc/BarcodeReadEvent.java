/*
 * Stand-in for BarcodeReadEvent of the Intermec AIDC scanner SDK (com.intermec.aidc), which no
 * registry serves here: one read. Only the members the project calls.
 */
package com.intermec.aidc;

public class BarcodeReadEvent {
    private final String barcodeData;

    BarcodeReadEvent(String barcodeData) {
        this.barcodeData = barcodeData;
    }

    public String getBarcodeData() {
        return barcodeData;
    }
}
