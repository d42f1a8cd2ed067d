/*
 * Shows a full-screen QR scanner dialog that feeds its results into the RegisterViewModel it
 * shares with the hosting activity. A scan goes through handleResult to processResult, and a typed
 * code goes through registerWithManualInput; both set readyToRegister to true, and the activity
 * answers by starting registration. The camera follows the lifecycle: onResume attaches this
 * fragment as result handler and starts the camera after a short delay, and onPause cancels that
 * pending start and stops it. The buttons switch the layout between the scanner and a manual entry
 * field.
 */
package com.galritro.apac.common.ui.register

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.activityViewModels

import com.google.zxing.Result
import com.galritro.apac.common.R
import com.galritro.apac.common.permissions.TNPermissionRequest
import com.galritro.apac.common.ui.CustomInputText

import me.dm7.barcodescanner.zxing.ZXingScannerView

import timber.log.Timber

class ScannerFragment : AppCompatDialogFragment(), ZXingScannerView.ResultHandler {
    /**
     * Scoped to the activity, so this is the same instance ServiceDisabledActivity observes.
     */
    val viewModel: RegisterViewModel by activityViewModels()

    // Whether the device has a camera with autofocus; applied once the view exists
    private var isSupported = true

    // Holds the pending delayed camera start so that it can be cancelled on pause
    private var startCameraHandler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asks for the camera permission on each create while attached to an activity; the outcome
        // is not awaited here.
        activity?.also {
            arrayOf(
                TNPermissionRequest(Manifest.permission.CAMERA)
            ).apply {
                TNPermissionRequest.requestAppPermissions(it, *this)
            }
        }

        // With no activity the package manager is null, both checks give false and the scanner is
        // treated as unsupported.
        isSupported = activity?.packageManager.run {
            val isFeatureSupported = this?.hasSystemFeature(PackageManager.FEATURE_CAMERA) ?: false
            val isAutoFocusSupported =
                this?.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) ?: false

            isFeatureSupported && isAutoFocusSupported
        }

        // Set in onCreate so the style applies when the dialog is built.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.registration_bar_code_layout, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!isSupported) {
            view.apply {
                findViewById<View>(R.id.scanner_view).visibility = View.GONE
                findViewById<View>(R.id.not_supported_txt).visibility = View.VISIBLE
            }
        }

        // Switches to manual entry by showing the input, process and scan buttons and hiding the
        // scanner layout.
        requireView().findViewById<View>(R.id.manual_input_btn).setOnClickListener {
            requireView().apply {
                findViewById<View>(R.id.process_btn).visibility = View.VISIBLE
                findViewById<View>(R.id.scan_btn).visibility = View.VISIBLE
                findViewById<View>(R.id.bar_code_input_text).visibility = View.VISIBLE
                findViewById<View>(R.id.manual_instruction_text).visibility = View.VISIBLE

                findViewById<View>(R.id.scanner_layout).visibility = View.GONE
                findViewById<View>(R.id.manual_input_btn).visibility = View.GONE
                findViewById<View>(R.id.instruction_text).visibility = View.GONE
            }
        }

        requireView().findViewById<View>(R.id.process_btn).setOnClickListener {
            val code =
                requireView().findViewById<CustomInputText>(R.id.bar_code_input_text).text

            //first check if there's no barcode input
            if (code.isNullOrEmpty()) {
                return@setOnClickListener
            }

            // registerWithManualInput clears any scanned result and upper-cases the text, so
            // register() takes its code path rather than parsing a QR payload.
            viewModel.registerWithManualInput(
                requireView().findViewById<CustomInputText>(R.id.bar_code_input_text).text.toString()
            )
        }

        // Reverses the manual_input_btn switch and brings the scanner layout back.
        requireView().findViewById<View>(R.id.scan_btn).setOnClickListener {
            requireView().apply {
                findViewById<View>(R.id.process_btn).visibility = View.GONE
                findViewById<View>(R.id.scan_btn).visibility = View.GONE
                findViewById<View>(R.id.bar_code_input_text).visibility = View.GONE
                findViewById<View>(R.id.manual_instruction_text).visibility = View.GONE

                findViewById<View>(R.id.scanner_layout).visibility = View.VISIBLE
                findViewById<View>(R.id.manual_input_btn).visibility = View.VISIBLE
                findViewById<View>(R.id.instruction_text).visibility = View.VISIBLE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<ZXingScannerView>(R.id.scanner_view)
            .setResultHandler(this@ScannerFragment)
        // Runs on the main thread's looper; the camera starts 300 ms after each resume.
        startCameraHandler = Handler().apply {
            postDelayed({
                requireView().findViewById<ZXingScannerView>(R.id.scanner_view).startCamera()
            }, 300)
        }
    }

    override fun onPause() {
        // Cancels the delayed start first so that it cannot open the camera after it has been
        // stopped here.
        startCameraHandler?.removeCallbacksAndMessages(null)
        requireView().findViewById<ZXingScannerView>(R.id.scanner_view).stopCamera()
        super.onPause()
    }

    /**
     * The scanner view pauses its preview after delivering a result; this re-registers the handler
     * so the next code can be read. The activity calls it after a failed registration.
     */
    fun resetCamera() {
        requireView().findViewById<ZXingScannerView>(R.id.scanner_view)
            .resumeCameraPreview(this@ScannerFragment)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Detaches the handler so that no further results reach the view model after dismissal.
        requireView().findViewById<ZXingScannerView>(R.id.scanner_view)
            .setResultHandler(null)
    }

    override fun handleResult(result: Result?) {
        // A null result is passed on too; the view model still flips readyToRegister to true.
        viewModel.processResult(result)
        Timber.d("QR ${result?.text}")
    }
}
