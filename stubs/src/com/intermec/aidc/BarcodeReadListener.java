/*
 * Stand-in for BarcodeReadListener of the Intermec AIDC scanner SDK (com.intermec.aidc), which no
 * registry serves here: told of each read of a reader it was added to.
 */
package com.intermec.aidc;

public interface BarcodeReadListener {
    void barcodeRead(BarcodeReadEvent event);
}
