package com.galritro.apac.common.device

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.hardware.Camera
import android.os.Build

import com.galritro.apac.common.R
import com.galritro.apac.common.ivu.IVUMessage
import com.galritro.apac.common.ulmopro.UlmoUtils

import timber.log.Timber

/**
 * Request code handed back to the permission result callback.
 */
const val REQUEST_PERMISSIONS = 0

/**
 * Function to send messages to Shell about IVU.
 *
 * @param ctx: The application context.
 * @param message: The IVUMessage data model class.
 */
fun sendIVUCommand(ctx: Context, message: IVUMessage) {
    // Both branches send the message as a JSON string under the same extra key; only the action
    // and delivery differ.
    if (!UlmoUtils.isRunningOnUlmoPro(ctx)) {
        val ivuIntent = Intent("com.galritro.ivu.action.SEND_MSG").apply {
            putExtra("ivu.request.extra", message.toJson().toString())
        }

        startServiceNow(ctx, ivuIntent, SHELL_APP_PACKAGE)
    } else {
        Timber.d("Sending IVU request for Ulmo Pro")

        // On Ulmo Pro the intent uses the older action, sets no package, and is started with plain
        // startService.
        val ivuIntent = Intent("welnorix.AF.Android.ivu.action.SEND_MSG").apply {
            putExtra("ivu.request.extra", message.toJson().toString())
        }

        ctx.startService(ivuIntent)
    }
}

/**
 * Starts a service immediately and also starts a foreground service for API that's oreo and above.
 *
 * @param ctx The application context.
 * @param intent The service intent to start.
 */
fun startServiceNow(ctx: Context, intent: Intent) {
    startServiceNow(ctx, intent, ctx.packageName)
}

/**
 * Starts a service immediately and also starts a foreground service for API that's oreo and above.
 *
 * @param ctx The application context.
 * @param intent The service intent to start.
 * @param targetPackage The package the intent is restricted to.
 */
fun startServiceNow(ctx: Context, intent: Intent, targetPackage: String = ctx.packageName) {
    // Setting the package makes the intent explicit. On O and later the started service must call
    // startForeground soon after, or the system stops it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        intent.setPackage(targetPackage)
        ctx.startForegroundService(intent)
    } else {
        intent.setPackage(targetPackage)
        ctx.startService(intent)
    }
}

/**
 * Starts a service immediately and does the above startServiceNow method for new apps and will
 * have ULMO handlers for old apps.
 *
 * @param context The application context.
 * @param newAppAction The new app service action to start.
 * @param oldAppAction The old app service action to start (will be used for ULMO apps).
 */
@JvmOverloads
fun checkAndStartServiceNow(context: Context, newAppAction :String, oldAppAction :String, targetPackage: String = context.packageName) {
    val isRunningOnUlmoPro = UlmoUtils.isRunningOnUlmoPro(context)
    // The action is picked once here, and the branch below repeats the same Ulmo Pro check.
    val intent = if (isRunningOnUlmoPro) Intent(oldAppAction) else Intent(newAppAction)

    if (isRunningOnUlmoPro) {
        context.startService(intent)
    } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setPackage(targetPackage)
            context.startForegroundService(intent)
        } else {
            intent.setPackage(targetPackage)
            context.startService(intent)
        }
    }
}

/**
 * Checks if the device supports a camera. If so, true is returned, otherwise false.
 */
fun isCameraSupported(): Boolean {
    val camera: Camera?
    try {
        // Camera.open() returns null when there is no back-facing camera. Releasing it at once
        // keeps the camera free for other apps.
        camera = Camera.open()
        camera?.release()
    }
    catch (e: Exception) {
        Timber.e("Error checking for camera support")
        // This also returns false when the camera exists but cannot be opened, for example while
        // another app holds it.
        return false
    }
    return camera != null
}

/**
 * Returns the app icon/logo drawable given a package name.
 *
 * @param context The application context.
 * @param packageName The package name of the app to find.
 * @return Logo or Icon in Drawable, if both fails, then a default icon.
 */
fun getAppIcon(context: Context, packageName: String): Drawable {
    // Return a default icon if package name is empty
    if (packageName.isBlank()) return context.resources.getDrawable(R.drawable.ic_block)

    // Whitespace-only names were already handled above. This tries the logo, then the icon, then
    // falls back to ic_block.
    return try {
        // Try to get application logo first
        context.packageManager.getApplicationLogo(packageName)
    } catch (e: Exception) {
        try {
            // If logo retrieval fails, try to get application icon
            context.packageManager.getApplicationIcon(packageName)
        } catch (e: Exception) {
            // If both attempts fail, return a default icon
            context.resources.getDrawable(R.drawable.ic_block)
        }
    }
}

/**
 * Gets if device admin is enabled or not. This can be found on any app.
 *
 * @param context The application context.
 * @return true if enabled, and false otherwise.
 */
fun getDeviceAdminStatus(context: Context): Boolean {
    return try {
        val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Matches by substring of the component string, so any admin component in the shell
        // package counts.
        val packageItemInfos = devicePolicyManager.activeAdmins?.filter { componentName ->
            componentName.toString().contains("com.galritro.apac.shell")
        }

        // A null activeAdmins throws here and is caught, so the result is false.
        packageItemInfos!!.isNotEmpty()
    } catch (e: Exception) {
        false
    }
}
