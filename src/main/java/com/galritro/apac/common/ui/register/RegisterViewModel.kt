package com.galritro.apac.common.ui.register

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.zxing.Result
import com.galritro.apac.common.login.repo.TNUserRepo
import com.galritro.apac.common.login.repo.TNUserRepo.DeviceRegisterResult
import com.galritro.apac.common.region.RegionUtils

import java.util.Locale

class RegisterViewModel : ViewModel() {
    lateinit var imei: String
    lateinit var region: String
    lateinit var environment: String

    val readyToRegister = MutableLiveData<Boolean>()

    lateinit var code: String
    lateinit var workoder: String
    lateinit var expire: String
    lateinit var company: String
    var result: Result? = null

    /**
     * A scanned QR code holds five comma-separated fields, each behind a two-character
     * prefix: country, work order, expiry, company and code.
     */
    fun register(): LiveData<DeviceRegisterResult> {
        return TNUserRepo().apply {
            env = environment
        }.run {
            // With no scanned result, the code from manual input is sent with the region and imei
            // from setup.
            result?.let {
                it.text?.let { text ->
                    val result: LiveData<DeviceRegisterResult>
                    val split = text.split(",")
                    // Anything other than exactly five fields, each at least two characters long,
                    // gives an "Invalid QR Code" failure without contacting the repo.
                    if (split.size == 5 && split.all { field -> field.length >= 2 }) {
                        // substring(2) drops each field's prefix. The scanned country replaces
                        // the region from setup.
                        region = RegionUtils.countryToRegion(split[0].substring(2))
                        workoder = split[1].substring(2)
                        expire = split[2].substring(2)
                        company = split[3].substring(2)
                        code = split[4].substring(2)
                        result = registerDevice(code, region, imei, company, workoder)
                    } else {
                        result = MutableLiveData<DeviceRegisterResult>().apply {
                            value =
                                DeviceRegisterResult("Invalid QR Code", false)
                        }
                    }

                    return result
                }
            }
            registerDevice(code, region, imei)
        }
    }

    fun setup(imei: String, reg: String, env: String) {
        this.imei = imei
        this.region = reg
        this.environment = env

        // Stays false until a scan or manual input sets it true.
        readyToRegister.value = false
    }

    fun processResult(result: Result?) {
        this.result = result
        this.readyToRegister.value = true
    }

    fun registerWithManualInput(manualInput: String) {
        // Clearing the scan makes register() use the manual code.
        result = null
        // Locale.ROOT keeps the upper-casing the same whatever the device language is.
        code = manualInput.uppercase(Locale.ROOT)
        readyToRegister.value = true
    }
}
