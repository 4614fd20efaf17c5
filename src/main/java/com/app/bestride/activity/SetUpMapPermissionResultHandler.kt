/*
 * Called by the permission helper once the user answers. It holds only the activity and forwards
 * each outcome to it, so all state stays in HomeActivity.
 */
package com.app.bestride.activity

import android.content.Context
import org.qualario.commonlibrary.permission.PermissionResultHandler

/**
 * Location permission for Home's map: granted starts the location updates, denied shows the alert
 * whose OK asks again.
 */
class SetUpMapPermissionResultHandler(private val activity: HomeActivity) : PermissionResultHandler() {
    override fun onGranted() {
        activity.locationInIt()
    }

    override fun onDenied(context: Context, deniedPermissions: ArrayList<String>) {
        activity.locationAlert(true)
    }
}
