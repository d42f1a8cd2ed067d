/*
 * Requests a set of Android runtime permissions through Dexter in one batch, adding a fixed
 * app-wide set to whatever the caller passes. Each TNPermissionRequest holds a permission name, a
 * mandatory flag and a permanentlyDenied flag that the Dexter callback sets. When permissions are
 * denied, the callback matches each denied name back to its request and builds a message with one
 * line per group label. It then shows one of two dialogs that cannot be dismissed: one retries
 * only the denied requests, the other opens the app's system settings and ends the process.
 */
package com.galritro.apac.common.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.ui.showConfirmDialog
import timber.log.Timber
import java.util.Locale

/**
 * One permission to ask for. Only mandatory requests can raise a blocking dialog when denied;
 * optional ones are just tagged in the message.
 */
class TNPermissionRequest @JvmOverloads constructor(
    val requestedPermission: String, // See Manifest.permission.*
    val mandatory: Boolean = true
) {
    /**
     * The Dexter callback sets this to true, and nothing here resets it. The same instances are
     * reused on retries, so objects the caller passes in the vararg are changed too.
     */
    var permanentlyDenied: Boolean = false

    companion object {
        /**
         * The result arrives later through Dexter's callback, so the outcome reaches the caller
         * only through the runnables and dialogs.
         */
        @JvmOverloads
        fun requestAppPermissions(
            activity: Activity, // Used to render the permission request dialog
            vararg permissions: TNPermissionRequest,
            includeCommonPermissions: Boolean = true, // App wide
            includeBackgroundLocation: Boolean = false, // Ability to use background location service
            forceShowingPermission: Boolean = false, // Unused: Dexter 6.2.3 has no forceShowingPermission()
            allPermissionsGrantedRunnable: Runnable? = null, // Runnable to run when all permissions requested have been granted
            deniedDialogHeader: String = "Permissions Required",
            deniedDialogText: String = "Access to the below Permission(s) were denied. These Permission(s) are required in order to use this application.",
            deniedDialogOkBtnTxt: String = "Grant",
            deniedDialogOkRunnable: Runnable? = null, // When the "Grant" button is clicked to grant the previously denied permission(s)
            deniedDialogCancelRunnable: Runnable? = null, // When the "Exit" button is clicked to exit the app
            deniedDialogCancelBtnTxt: String = "Exit"
        ) {

            // The caller's requests come first, then the app-wide ones. Nothing removes
            // duplicates, so a permission passed here and also added below is requested twice.
            val tnPermissionRequestList = mutableListOf<TNPermissionRequest>()
            tnPermissionRequestList.addAll(permissions)

            //------------------------------------------------------------------------------------------------------------------------------------
            // APP WIDE PERMISSIONS
            //------------------------------------------------------------------------------------------------------------------------------------

            if (includeCommonPermissions) {

                tnPermissionRequestList.add(
                    TNPermissionRequest(
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                )

                tnPermissionRequestList.add(
                    TNPermissionRequest(
                        Manifest.permission.READ_PHONE_STATE
                    )
                )

                // Background location is a separate permission only from Android 10 (Q). On older
                // releases, or when includeCommonPermissions is false, includeBackgroundLocation
                // has no effect.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && includeBackgroundLocation)
                {
                    tnPermissionRequestList.add(
                        TNPermissionRequest(
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        )
                    )
                }

                // Required below Android 7 to read the device's account information
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                {
                    tnPermissionRequestList.add(
                        TNPermissionRequest(
                            Manifest.permission.GET_ACCOUNTS
                        )
                    )
                }
            }

            //------------------------------------------------------------------------------------------------------------------------------------

            val appName = getApplicationName(activity)

            // Request for the app permissions
            Dexter.withContext(activity)
                .withPermissions(tnPermissionRequestList.map { it.requestedPermission }) // Permissions required
                .withListener(object : MultiplePermissionsListener {
                    // Dexter calls this once the system has answered for the whole batch. A null
                    // report, or one with no denied list, leads to no runnable and no dialog.
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        if (report?.areAllPermissionsGranted() == true) {
                            Timber.d("All requested permissions granted")

                            // On a retry, the batch holds only the previously denied requests, so
                            // this runs once those are granted.
                            allPermissionsGrantedRunnable?.run()
                        }
                        // Show dialog when permission is denied(but not permanently),
                        else if (report?.deniedPermissionResponses != null) {
                            var deniedPermissionList = report.deniedPermissionResponses
                            var deniedPermissionsMsg = StringBuilder()
                            var deniedTNPermissionRequestList = arrayListOf<TNPermissionRequest>()
                            for (deniedPermission in deniedPermissionList) {
                                // Scans the requests by permission name, so each denied response
                                // is paired with every request that carries the same name.
                                for ((deniedIndex, _) in tnPermissionRequestList.withIndex()) {
                                    if (tnPermissionRequestList[deniedIndex].requestedPermission == deniedPermission.permissionName) {

                                        var permissionName =
                                            getPermissionShortName(activity, deniedPermission.requestedPermission.name)

                                        // Stores the system's permanent-denial state on the
                                        // request so the dialog choice below can read it.
                                        if (deniedPermission.isPermanentlyDenied) {
                                            tnPermissionRequestList[deniedIndex].permanentlyDenied = true
                                        }

                                        // Duplicate labels are caught by a substring check on the
                                        // text, not by permission. Two denied permissions whose
                                        // groups share a label print it once, but both requests
                                        // still join the denied list.
                                        if (!deniedPermissionsMsg.contains(
                                                permissionName
                                            )) {
                                            // On Android 10 or later, a label containing
                                            // "undefined" in any case is replaced by a fixed
                                            // instruction about the location choice.
                                            if(permissionName.contains("undefined", true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                                                deniedPermissionsMsg.append("Please choose ALLOW ALL THE TIME in location permission")
                                            }else {
                                                deniedPermissionsMsg.append(getPermissionShortName(activity, deniedPermission.requestedPermission.name))
                                            }
                                            // Each message line reads, for example, "LOCATION
                                            // [Optional]" followed by a newline.
                                            if (!tnPermissionRequestList[deniedIndex].mandatory) {
                                                deniedPermissionsMsg.append(" [Optional]")
                                            }
                                            if (deniedIndex < tnPermissionRequestList.size) {
                                                deniedPermissionsMsg.append("\n")
                                            }
                                        }
                                        deniedTNPermissionRequestList.add(tnPermissionRequestList[deniedIndex])
                                    }
                                }
                            }

                            // A retry takes priority over Settings. If mandatory A was permanently
                            // denied and mandatory B was denied once, this is true and the retry
                            // dialog appears. When only optional requests were denied, neither
                            // dialog shows and allPermissionsGrantedRunnable does not run.
                            var showPermissionDeniedDialog =
                                deniedTNPermissionRequestList.any{ it.mandatory && !it.permanentlyDenied}

                            // This header and the background wording are kept only when the first
                            // entry in the denied list is background location; the other denied
                            // entries are not checked for this.
                            var permissionsDialogHeader = "Background Location Permission Required"
                            var actualdeniedPermissionsMsg: String
                            if (showPermissionDeniedDialog) {
                                Timber.d("Permissions " + deniedPermissionsMsg + " were denied")
                                if (deniedTNPermissionRequestList[0].requestedPermission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                                    actualdeniedPermissionsMsg =
                                        appName + " collects location data in background to enable location based tracking even when the app is closed or not in use.\n\n " + deniedDialogText + "\n\n "+ deniedPermissionsMsg
                                }
                                else {
                                    actualdeniedPermissionsMsg =
                                        deniedDialogText + "\n\n " + deniedPermissionsMsg
                                    permissionsDialogHeader = deniedDialogHeader
                                }

                                showPermissionDeniedDialog(
                                    activity,
                                    permissionsDialogHeader,
                                    actualdeniedPermissionsMsg,
                                    deniedDialogOkBtnTxt,
                                    deniedDialogCancelBtnTxt,
                                    deniedDialogOkRunnable,
                                    deniedDialogCancelRunnable,
                                    allPermissionsGrantedRunnable,
                                    deniedTNPermissionRequestList
                                )
                            }

                            // Show dialog to redirect to the settings menu if the permission request has been permanently denied
                            else
                            {
                                // Reached only when no mandatory request can still be asked for
                                // in-app, so the user is pointed to Settings instead.
                                var showPermissionPermanentlyDeniedDialog =
                                deniedTNPermissionRequestList.any{ it.mandatory && it.permanentlyDenied}
                                if (showPermissionPermanentlyDeniedDialog){
                                    Timber.d("Permissions " + deniedPermissionsMsg + " were denied")
                                    if (deniedTNPermissionRequestList[0].requestedPermission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                                        actualdeniedPermissionsMsg =
                                            appName + " collects location data in background to enable location based tracking even when the app is closed or not in use.\n\n Please enable these permission from the Settings menu and relaunch the application to continue: \n\n " + deniedPermissionsMsg
                                    } else {
                                        actualdeniedPermissionsMsg =
                                            "The below required Permissions were permanently denied.\n\n Please enable these permission from the Settings menu and relaunch the application to continue: \n\n " + deniedPermissionsMsg
                                        permissionsDialogHeader = "Permissions Required"
                                    }

                                    showPermissionPermanentlyDeniedDialog(
                                        activity,
                                        permissionsDialogHeader,
                                        actualdeniedPermissionsMsg,
                                        deniedDialogCancelBtnTxt,
                                        deniedDialogCancelRunnable
                                    )
                                }
                            }
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permissionList: List<PermissionRequest>?,
                        token: PermissionToken?
                    ) {
                        // Skips any rationale screen and lets Dexter go straight to the system
                        // prompt.
                        token?.continuePermissionRequest()
                    }
                })
                .withErrorListener(object : PermissionRequestErrorListener {
                    // Errors are only logged; no runnable or dialog follows.
                    override fun onError(error: DexterError?) {
                        Timber.e("Dexter - Permission error: " + error)
                    }
                })
                .check()
        }

        /**
         * If the caller passes null runnables, OK falls back to a retry and cancel falls back to
         * killing the process.
         */
        private fun showPermissionDeniedDialog(
            activity: Activity,
            header: String,
            text: String,
            okBtnTxt: String,
            cancelBtnTxt: String,
            okRunnable: Runnable?,
            cancelRunnable: Runnable?,
            allPermissionsGrantedRunnable: Runnable?,
            deniedTNPermissionRequestList: MutableList<TNPermissionRequest>
        ) {

            // Default: request the denied permissions again
            val mutableOkRunnable = okRunnable ?: Runnable {
                // Asks again for just the denied entries, with common permissions off so they are
                // not added twice. Only allPermissionsGrantedRunnable is carried over, so a
                // further denial shows the default texts and default actions.
                requestAppPermissions(
                    activity,
                    *deniedTNPermissionRequestList.toTypedArray(),
                    includeCommonPermissions = false,
                    allPermissionsGrantedRunnable = allPermissionsGrantedRunnable
                )
            }

            // Default: kill the active process
            val mutableCancelRunnable = cancelRunnable ?: Runnable {
                android.os.Process.killProcess(android.os.Process.myPid())
            }

            showConfirmDialog(
                activity,
                header,
                text,
                okBtnTxt,
                cancelBtnTxt,
                mutableCancelRunnable,
                mutableOkRunnable
            ).apply {
                // Back presses and outside touches cannot close the dialog, so the user must pick
                // a button.
                setCancelable(false)
            }
        }

        /**
         * The OK label and action are fixed to opening Settings; only the cancel side can be
         * customised.
         */
        private fun showPermissionPermanentlyDeniedDialog(
            activity: Activity,
            header: String,
            text: String,
            cancelBtnTxt: String,
            cancelRunnable: Runnable?
        ) {

            val okBtnTxt = "Settings"

            val mutableOkRunnable = Runnable {
                // Open the Settings menu to grant the app permissions
                val settingsIntent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // The app details screen in Settings is opened through a package: URI built from
                // the name Utils returns.
                val uri = Uri.fromParts("package", Utils(activity).applicationPackage(), null)
                settingsIntent.data = uri
                // The process is killed right after Settings opens, so grants made there take
                // effect when the user relaunches the app, as the dialog text asks.
                activity.startActivity(settingsIntent)

                // Kill the active process
                android.os.Process.killProcess(android.os.Process.myPid())

            }

            val mutableCancelRunnable = cancelRunnable ?: Runnable {
                // Kill the active process
                android.os.Process.killProcess(android.os.Process.myPid())

            }

            showConfirmDialog(
                activity,
                header,
                text,
                okBtnTxt,
                cancelBtnTxt,
                mutableCancelRunnable,
                mutableOkRunnable
            ).apply {
                setCancelable(false)
            }
        }

        /**
         * A non-zero labelRes means the label is a resource and is resolved for the current
         * locale; otherwise the literal manifest label is used.
         */
        private fun getApplicationName(context: Context): String {
            val applicationInfo = context.applicationInfo
            val stringId = applicationInfo.labelRes
            return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(
                stringId
            )
        }

        /**
         * Returns the label of the permission's group in upper case, for example a group labelled
         * "Location" gives "LOCATION". If PackageManager cannot find the permission or its group,
         * the raw permission string is returned.
         */
        fun getPermissionShortName(context: Context, permission: String): String {
            val DEFAULT_NAME = permission

            val packageManager = context.packageManager
            var permissionName: String
            permissionName = try {
                val permissionInfo =
                    packageManager.getPermissionInfo(permission, 128)
                val groupInfo =
                    packageManager.getPermissionGroupInfo(permissionInfo.group, 128)
                groupInfo.loadLabel(packageManager).toString().uppercase(Locale.getDefault())
            } catch (e: PackageManager.NameNotFoundException) {
                Timber.e("Permission info not found for $permission, will use the full name for UI.")
                // Either lookup can throw this, so an unknown permission and an unknown group both
                // fall back to the full permission string.
                DEFAULT_NAME
            }
            return permissionName
        }
    }
}
