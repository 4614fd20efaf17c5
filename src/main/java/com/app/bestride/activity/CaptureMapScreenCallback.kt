/*
 * Turns Home's map snapshot into the renew-plan confirmation dialog. The snapshot arrives
 * asynchronously, so this runs some time after the request. It then builds the listener and the
 * texts, and picks the dialog form by whether a bitmap came back.
 */
package com.app.bestride.activity

import android.content.Intent
import android.graphics.Bitmap
import com.app.bestride.CommonMethods
import com.app.bestride.R
import com.app.bestride.listeners.DialogConfirmationListener
import com.google.android.gms.maps.GoogleMap
import org.qualario.commonlibrary.utils.ActivityNav

/**
 * Home's renew-plan prompt, shown over the map snapshot (a map does not draw through View.draw).
 * Renew opens the plans screen; either way the recent addresses, skipped for the prompt, load.
 */
class CaptureMapScreenCallback(private val activity: HomeActivity) : GoogleMap.SnapshotReadyCallback {
    override fun onSnapshotReady(bitmap: Bitmap?) {
        // By the time the snapshot comes back the screen may be closing, and then no dialog is
        // shown over it.
        if (activity.isFinishing) return
        val listener = object : DialogConfirmationListener {
            override fun onConfirmClick() {
                val intent = Intent(activity, BestRidePlanActivity::class.java)
                intent.putExtra("isPayment", true)
                intent.putExtra("isFindRideFragment", true)
                ActivityNav.getInstance()!!.callActivityIntent(activity, intent)
                activity.getRecentAddress()
            }

            override fun onCancleClick() {
                activity.getRecentAddress()
            }
        }
        val res = activity.resources
        val title = res.getString(R.string.str_renew_plan_title)
        val description = res.getString(R.string.str_renew_plan_desc)
        val cancel = res.getString(R.string.str_cancel)
        val confirm = res.getString(R.string.str_renew_plan)
        // A null bitmap means no snapshot, so the overload without an image is used; both forms
        // get the same texts and listener.
        if (bitmap != null)
            CommonMethods.showConfirmationDialog(
                activity, true, title, description, cancel, confirm, null, bitmap, listener
            )
        else
            CommonMethods.showConfirmationDialog(
                activity, true, title, description, cancel, confirm, null, listener
            )
    }
}
