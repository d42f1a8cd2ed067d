/*
 * Stand-in for ZXingScannerView of the barcodescanner library (me.dm7.barcodescanner.zxing),
 * which no registry serves here. It shows no camera picture, only a black area where the preview
 * would be. Between startCamera() and a result or stopCamera(), and again after resumeCameraPreview, a scanned
 * text handed to it through scan(String) reaches its result handler as a zxing Result; after a
 * result the preview pauses, as the camera view does, until resumeCameraPreview. Only the members
 * the project calls, and that hook.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class ZXingScannerView extends View {
    private ResultHandler resultHandler;
    private boolean previewing;

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public ZXingScannerView(Context context) {
        this(context, null);
    }

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /**
     * This only sets a flag, while the library's startCamera opens the device camera and starts
     * its preview.
     */
    public void startCamera() {
        previewing = true;
    }

    public void stopCamera() {
        previewing = false;
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        previewing = true;
    }

    /**
     * Hands a scanned text to the result handler as a QR code Result, on the calling thread (the
     * main thread, where the view delivers results), if the preview runs and a handler is set;
     * the preview then pauses. Returns whether the handler got it.
     */
    public boolean scan(String text) {
        ResultHandler handler = resultHandler;
        if (!previewing || handler == null) {
            return false;
        }
        previewing = false;
        handler.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return true;
    }
}
