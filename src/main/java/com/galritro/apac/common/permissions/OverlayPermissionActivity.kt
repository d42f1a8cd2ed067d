/*
 * Base activity that checks, on every resume, whether the app may draw over other apps, and if not
 * shows a dialog whose button opens the system overlay-permission screen for this package. Because
 * onResume runs again when the user returns from that screen, the check repeats until the
 * permission is granted. The stored dialog reference stops repeated resumes from stacking copies.
 */
package com.galritro.apac.common.permissions

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity

import com.galritro.apac.common.R
import com.galritro.apac.common.ui.showMsgDialog

private const val OVERLAY_PERMISSION_REQ_CODE = 2442

open class OverlayPermissionActivity : AppCompatActivity() {

    private var overlayPermissionDialog: Dialog? = null

    private fun checkOverlayPermission() {
        // Below API 29 (Q) the check is skipped entirely, so those devices never see the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Settings.canDrawOverlays(this)) {
                //if dialog exists, it will show itself anyway and nothing new will need to be shown
                if (overlayPermissionDialog?.isShowing == true) return

                overlayPermissionDialog = showMsgDialog(
                        this,
                        getString(R.string.title_permission_required),
                        getString(R.string.overlay_permission_txt),
                        getString(R.string.grant_permission),
                        Runnable {
                            // The "package:" URI opens the settings entry for this app directly,
                            // not the full app list.
                            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                            startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE)
                        })
            }
        }
    }

    override fun onResume() {
        checkOverlayPermission()
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Settings.canDrawOverlays(this)
            }
        }
    }
}
