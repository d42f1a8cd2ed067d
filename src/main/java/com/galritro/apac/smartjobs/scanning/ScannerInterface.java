/*
 * Contract for barcode drivers that ScannerActivity starts and stops with its lifecycle.
 */
package com.galritro.apac.smartjobs.scanning;

public interface ScannerInterface {

    public void setupScanner(ScannerActivity activity) throws Exception;
    public void shutdownScanner(ScannerActivity activity) throws Exception;
}
