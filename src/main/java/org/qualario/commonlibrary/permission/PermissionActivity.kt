package org.qualario.commonlibrary.permission

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.core.app.ActivityCompat

/**
 * Invisible screen that asks for the permissions PermissionCheck found missing, receives the
 * answer and passes it on, so the calling screens need no onRequestPermissionsResult.
 */
class PermissionActivity : Activity() {

    companion object {
        const val EXTRA_PERMISSIONS = "permissions"
        const val EXTRA_RATIONALE = "rationale"
        const val EXTRA_TITLE = "rationale_title"
        private const val REQUEST_CODE = 4321
    }

    private lateinit var requested: ArrayList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requested = intent.getStringArrayListExtra(EXTRA_PERMISSIONS) ?: ArrayList()
        // After a configuration change the system request is still open.
        if (savedInstanceState != null) return
        val rationale = intent.getStringExtra(EXTRA_RATIONALE).orEmpty()
        if (rationale.isNotEmpty() && requested.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }) {
            AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra(EXTRA_TITLE) ?: "Permission required")
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ -> request() }
                .setNegativeButton(android.R.string.cancel) { _, _ -> finishWith(requested) }
                .show()
        } else {
            request()
        }
    }

    private fun request() {
        ActivityCompat.requestPermissions(this, requested.toTypedArray(), REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Empty results mean the request was interrupted: nothing was granted.
        val denied = if (grantResults.isEmpty()) requested
        else ArrayList(permissions.filterIndexed { i, _ -> grantResults[i] != PackageManager.PERMISSION_GRANTED })
        finishWith(denied)
    }

    private fun finishWith(deniedPermissions: ArrayList<String>) {
        finish()
        overridePendingTransition(0, 0)
        PermissionCheck.deliver(deniedPermissions)
    }
}
