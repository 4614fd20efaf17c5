package org.qualario.commonlibrary.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

/**
 * Runtime permissions without help from the caller: what is missing is asked for by
 * PermissionActivity, which hands the answer back to the handler. One check is pending at a time.
 */
object PermissionCheck {

    private var pendingContext: Context? = null
    private var pendingHandler: PermissionResultHandler? = null

    fun check(context: Context, permission: String, rationale: String, handler: PermissionResultHandler) {
        check(context, arrayListOf(permission), rationale, null, handler)
    }

    fun check(context: Context, permissions: ArrayList<String>, rationale: String, handler: PermissionResultHandler) {
        check(context, permissions, rationale, null, handler)
    }

    /**
     * A non-empty `rationale` is shown, under `rationaleTitle`, before asking again for a
     * permission the user has already refused.
     */
    fun check(
        context: Context, permissions: ArrayList<String>, rationale: String, rationaleTitle: String?,
        handler: PermissionResultHandler
    ) {
        val missing = ArrayList(permissions.filter { !isGranted(context, it) })
        if (missing.isEmpty()) {
            handler.onGranted()
            return
        }
        pendingContext = context
        pendingHandler = handler
        val intent = Intent(context, PermissionActivity::class.java)
            .putStringArrayListExtra(PermissionActivity.EXTRA_PERMISSIONS, missing)
            .putExtra(PermissionActivity.EXTRA_RATIONALE, rationale)
            .putExtra(PermissionActivity.EXTRA_TITLE, rationaleTitle)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun isGranted(context: Context, permission: String): Boolean {
        // From Android 10 on, the app's own folders, picked media and downloads need no storage
        // permission, and newer systems never grant this one.
        if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return true
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    internal fun deliver(deniedPermissions: ArrayList<String>) {
        val context = pendingContext
        val handler = pendingHandler
        pendingContext = null
        pendingHandler = null
        if (context == null || handler == null) return
        if (deniedPermissions.isEmpty()) handler.onGranted() else handler.onDenied(context, deniedPermissions)
    }
}
