/*
 * Base activity that chooses a hardware barcode driver from the device model and passes each scan
 * to subclasses through onBarcodeScanned. onCreate first reads the shared Utils from the
 * application object, then starts the matching driver. onDestroy stops that driver. Model
 * "catalina" uses the CN51 driver, and "tc55", "tc56" and "tc57" use the TC5X driver. Any other
 * model gets no scanner. Exceptions from a driver during setup or shutdown are printed and
 * swallowed, so the activity lifecycle still completes.
 */
package com.galritro.apac.smartjobs.scanning;

import android.os.Bundle;

import com.galritro.apac.common.device.Utils;
import com.galritro.apac.smartjobs.SJApplication;
import com.galritro.apac.smartjobs.view.common.BaseActivity;

import timber.log.Timber;

public class ScannerActivity extends BaseActivity {

    /**
     * Both drivers are built for every instance, but at most one is set up, depending on the
     * model.
     */
    ScannerCN51 scannerCN51 = new ScannerCN51();
    ScannerTC5X scannerTC5X = new ScannerTC5X();

    /**
     * Assigned in onCreate, and setupScanner and shutdownScanner both dereference it, so neither
     * may run before onCreate.
     */
    private Utils commonUtils;

    /**
     * Method to handle different kind of barcode scanning
     */
    private void setupScanner() throws Exception {

        Timber.d("Setting up Scanner for device model: %s", this.commonUtils.deviceModel());

        if (this.commonUtils.deviceModel().equals("catalina")) {
            this.scannerCN51.setupScanner(this);
        } else if (this.commonUtils.deviceModel().equals("tc55") || this.commonUtils.deviceModel().equals("tc56") || this.commonUtils.deviceModel().equals("tc57")) {
            this.scannerTC5X.setupScanner(this);
        }
    }

    /**
     * Uninitialise Scanner
     */
    private void shutdownScanner() throws Exception {

        Timber.d("Shutting down Scanner for device model: %s", this.commonUtils.deviceModel());

        if (this.commonUtils.deviceModel().equals("catalina")) {
            this.scannerCN51.shutdownScanner(this);
        } else if (this.commonUtils.deviceModel().equals("tc55") || this.commonUtils.deviceModel().equals("tc56") || this.commonUtils.deviceModel().equals("tc57")) {
            this.scannerTC5X.shutdownScanner(this);
        }
    }

    /**
     * Method override by subclasses
     */
    protected void onBarcodeScanned(String barcode) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // This has to run before setupScanner, which reads it. The cast fails unless the
        // application class is SJApplication.
        this.commonUtils = ((SJApplication) getApplicationContext()).commonUtils;

        try {
            this.setupScanner();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The scanner is set up before the base class's onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        try {
            // The driver is shut down before super.onDestroy, so the TC5X receiver is unregistered
            // from an activity that has not finished destroying.
            this.shutdownScanner();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

}
