/*
 * Blocks the app while a required service is not enabled for this device, and offers device
 * registration through ScannerFragment. onCreate reads the environment, sets up the shared
 * RegisterViewModel with the device id and region, and observes readyToRegister. Each registration
 * result either shows an error and re-arms the scanner, or reconfigures the application and shows
 * a loading dialog. startObserving then waits for the service to be enabled and for the
 * config.initialised flag. When both hold, it fires the caller's pending intent and finishes; if
 * the flag does not arrive within 15 seconds, it offers to finish or restart. A hidden,
 * password-guarded menu can rewrite the stored environment.
 */
package com.galritro.apac.common.ui.register

import android.app.Dialog
import android.app.PendingIntent
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.galritro.apac.common.R
import com.galritro.apac.common.application.BaseApplication
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.service.observeIsServiceEnabled
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.ui.showChoiceDialog
import com.galritro.apac.common.ui.showConfirmDialog
import com.galritro.apac.common.ui.showCustomViewDialog
import com.galritro.apac.common.ui.showLoadingDialog
import com.galritro.apac.common.ui.showMsgDialog
import com.galritro.apac.common.ui.showToast
import com.galritro.apac.common.ui.hideLoadingDialog
import com.galritro.apac.common.ui.updateLoadingDialogText
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Intent extra keys; onCreate reads the same literal strings.
 */
const val EXTRA_SERVICE_CODE = "service.code"
const val EXTRA_ADDITIONAL_SERVICE_CODE = "additional.service.code"
const val EXTRA_SERVICE_ENABLED_PENDING_INTENT = "service.enabled.intent"

class ServiceDisabledActivity : AppCompatActivity() {
    /**
     * Lazy, so the database is opened on first use after creation rather than during construction.
     */
    val commonDB: CommonDatabase by lazy { CommonDatabase.get(this) }
    val utils = Utils(this)
    var env = ""
    var serviceCode = ""
    var addiotnalServiceCode: String? = null
    /**
     * Keeps the enabled sequence (dialog, timeout, config observer) from running more than once.
     */
    var launching = false
    /**
     * Set only after a successful registration, so disabledAction reports an error only for a
     * registration that did not enable the service; both actions clear it.
     */
    var backFromRegistration = false
    private lateinit var scannerFragment: ScannerFragment
    var serviceEnabledPendingIntent: PendingIntent? = null
    /**
     * A single loading dialog shared by the registration and initialisation steps.
     */
    var initDialog: Dialog? = null
    /**
     * Holds the initialisation timeout; cleared in onPause.
     */
    val initHandler = Handler()
    var tapCount = 0
    val viewModel: RegisterViewModel by viewModels()

    init {
        getEnv()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_disabled)
        // getEnv() from init may not have finished (or, before the activity has its context,
        // failed); the registration and the service check below need the environment now.
        env = utils.environment()
        // A missing id is passed on to registration as the literal "Error".
        val imei = utils.deviceImei() ?: "Error"
        viewModel.setup(imei, TNUserManager.getRegion(this), env)
        serviceCode = intent.getStringExtra("service.code") ?: ""
        addiotnalServiceCode = intent.getStringExtra("additional.service.code")
        serviceEnabledPendingIntent = intent.getParcelableExtra<PendingIntent>("service.enabled.intent")

        findViewById<Button>(R.id.exitBtn).setOnClickListener {
            android.os.Process.killProcess(android.os.Process.myPid())
        }
        // A new fragment on each tap; the field always points at the latest one shown.
        findViewById<Button>(R.id.registerButton).setOnClickListener {
            scannerFragment = ScannerFragment()
            scannerFragment.show(this.supportFragmentManager, "scanner")
        }
        // setup() posts false first, which is ignored; each true value starts a new register()
        // call with its own observer.
        viewModel.readyToRegister.observe(this, Observer {
            if (it) {
                viewModel.register().observe(this, Observer { result ->
                    if (!result.success) {
                        // Closing the error dialog, whether by the button or by dismissal, resumes
                        // the scanner preview so that another code can be scanned.
                        showMsgDialog(this, "Registration Error", result.message + "\n\n Please contact your company administrator or Acme Fleet support.", "OK", onBtnClick = Runnable {
                            if (this::scannerFragment.isInitialized) {
                                scannerFragment.resetCamera()
                            }
                        }, onDismiss = Runnable {
                            if (this::scannerFragment.isInitialized) {
                                scannerFragment.resetCamera()
                            }
                        })
                    } else {
                        // Lets disabledAction show an error if the service stays disabled after
                        // this registration.
                        backFromRegistration = true
                        (application as BaseApplication).reConfig()
                        // This dialog stays up until startObserving reuses it or hides it.
                        initDialog = showLoadingDialog(this, "Please wait, Registering your device")
                        if (this::scannerFragment.isInitialized) {
                            scannerFragment.dismissAllowingStateLoss()
                        }
                    }
                })
            }
        })
        // Three taps on the image open the password-protected environment selector
        findViewById<ImageView>(R.id.imageView).setOnClickListener {
            tapCount++
            if (tapCount == 3) {
                val view = layoutInflater.inflate(R.layout.password_text, null) as CustomInputText
                var password = "CHANGE_ME"
                // Uses the admin.password config for the current environment; if it is missing or
                // its value is null, the built-in default is kept.
                val config = commonDB.configDao().findConfig(env, "COMMON", "admin.password")
                if (config != null) {
                    config.value?.let { c ->
                        password = c
                    }
                }
                showCustomViewDialog(this, "Password Required", view, onOkBtnClick = Runnable {
                    if (view.text.toString() == password) {
                        showEnvSelector()
                    } else {
                        showToast(this, "Incorrect Password", 1)
                    }
                })
                // Resets on every third tap, whether or not the password matches.
                tapCount = 0
            }
        }
        // Reading the device id can throw; the label then shows UNAVAILABLE.
        try {
            utils.deviceImei()?.let {
                findViewById<TextView>(R.id.imei_txt).text = getString(R.string.device_id) + ": " + it
            }
        } catch (e: Exception) {
            findViewById<TextView>(R.id.imei_txt).text = getString(R.string.device_id) + ": " + "UNAVAILABLE"
        }
        findViewById<TextView>(R.id.region_txt).text = "Detecting Region..."
        val region = TNUserManager.getRegionInfo(this)
        // The pair's second value goes through getRegionDisplayTxt and its first is shown in
        // brackets.
        findViewById<TextView>(R.id.region_txt).text = getString(R.string.region) + ": " + Utils.getRegionDisplayTxt(region.second) + " (" + region.first + ")"
        // Started after env was set above, so observation uses the current environment.
        startObserving()
    }

    override fun onDestroy() {
        if (this::scannerFragment.isInitialized) {
            scannerFragment.dismissAllowingStateLoss()
        }
        super.onDestroy()
    }

    fun showEnvSelector() {
        val curEnv = "Current Env: $env"
        // Labels and actions match by position; the lower-case name is what gets stored.
        showChoiceDialog(
            this,
            "Change Environment",
            arrayOf("PRODUCTION", "STAGING", "TEST", "QA"),
            arrayOf(Runnable { changeEnv("production") }, Runnable { changeEnv("staging") }, Runnable { changeEnv("test") }, Runnable { changeEnv("qa") }),
            customText = curEnv
        )
    }

    private fun changeEnv(newEnv: String) {
        doAsync {
            // On a background thread, delete then add leaves one ALL/COMMON/environment row
            // holding the new value.
            commonDB.configDao().delete("ALL", "COMMON", "environment")
            commonDB.configDao().add(Config().apply {
                this.environment = "ALL"
                this.scope = "COMMON"
                this.key = "environment"
                this.value = newEnv
                this.createdAt = "2019-03-06T15:22:00+11:00"
                this.source = "USER"
            })
            uiThread {
                showMsgDialog(this@ServiceDisabledActivity, "CONFIG SET", "Environment changed to $newEnv\n\n Please press OK to restart.", onBtnClick = Runnable {
                    utils.restartApp()
                })
                // Re-reads env asynchronously, so env can still hold the old value until that
                // finishes.
                getEnv()
            }
        }
    }

    /**
     * Asynchronous; env keeps its previous value until the background read completes.
     */
    fun getEnv() {
        doAsync {
            env = utils.environment()
        }
    }

    private fun startObserving() {
        observeIsServiceEnabled(this, commonDB, env, serviceCode, addiotnalServiceCode, enabledAction = {
            backFromRegistration = false
            if (!launching) {
                launching = true
                showToast(this, "Service Enabled", 2)
                // After a registration, the existing dialog is reused by changing its text instead
                // of opening a second one.
                if (initDialog == null) {
                    initDialog = showLoadingDialog(this, "Initialising\n\nPlease wait")
                } else {
                    updateLoadingDialogText(initDialog!!, "Initialising\n\nPlease wait")
                }
                // If config.initialised is not "true" within 15 seconds, the dialog is replaced by
                // a choice between finishing and restarting the app.
                initHandler.postDelayed(Runnable {
                    hideLoadingDialog(initDialog)
                    showConfirmDialog(
                        this,
                        "Error",
                        "Unable to retrieve configuration from NextGen.\n\nPlease try again or contact Support for assistance.",
                        "Retry",
                        "Exit",
                        onOkBtnClick = Runnable {
                            finish()
                        },
                        onCancelBtnClick = Runnable {
                            utils.restartApp()
                        })
                }, 15000L)
                // finish() leads to onPause, which removes the pending timeout, so the error
                // dialog does not follow a successful start.
                commonDB.configDao().findConfigLiveData(env, "COMMON", "config.initialised").observe(this, Observer { config ->
                    if (config != null && config.value == "true") {
                        hideLoadingDialog(initDialog)
                        try {
                            // A cancelled pending intent is only logged; the activity still
                            // finishes.
                            serviceEnabledPendingIntent?.send()
                        } catch (e: PendingIntent.CanceledException) {
                            e.printStackTrace()
                        }
                        finish()
                    }
                })
            }
        }, disabledAction = {
            if (backFromRegistration) {
                if (initDialog != null) {
                    hideLoadingDialog(initDialog)
                }
                showMsgDialog(this, "Registration Error", "This service is not enabled.\n\n Please contact your company administrator or Acme Fleet support.", "ok")
            }
            backFromRegistration = false
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Back closes the activity and then ends the whole process.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    override fun onPause() {
        // Stops the initialisation timeout from firing while the activity is not in the
        // foreground.
        initHandler.removeCallbacksAndMessages(null)
        super.onPause()
    }
}
