/*
 * Stand-in for BarcodeReaderException of the Intermec AIDC scanner SDK (com.intermec.aidc), which
 * no registry serves here: a reader could not be made or used.
 */
package com.intermec.aidc;

public class BarcodeReaderException extends Exception {
    public BarcodeReaderException(String message) {
        super(message);
    }
}
