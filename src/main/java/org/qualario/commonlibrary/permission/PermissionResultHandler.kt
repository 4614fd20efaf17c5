package org.qualario.commonlibrary.permission

import android.content.Context
import android.widget.Toast

/**
 * Result of PermissionCheck.check: onGranted when every permission is granted, otherwise onDenied
 * with the ones still missing.
 */
abstract class PermissionResultHandler {

    abstract fun onGranted()

    open fun onDenied(context: Context, deniedPermissions: ArrayList<String>) {
        onPermissionDenied(context, deniedPermissions)
    }

    /**
     * The default reaction to a denial.
     */
    open fun onPermissionDenied(context: Context, deniedPermissions: ArrayList<String>) {
        Toast.makeText(context, "Permission Denied", Toast.LENGTH_SHORT).show()
    }
}
