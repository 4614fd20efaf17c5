/*
 * Shows one long toast at a time, cancelling any earlier one.
 */
package org.qualario.commonlibrary.halper

import android.app.Activity
import android.widget.Toast

object ToastHelper {

    private var toast: Toast? = null
    private val duration: Int = Toast.LENGTH_LONG

    fun showMessage(context: Activity?, message: String) {
        // Cancelling first makes a new message replace the current toast instead of queueing
        // behind it.
        toast?.cancel()
        toast = Toast.makeText(context, message, duration)
        toast?.show()
    }

    fun showMessage(context: Activity?, message: String, gravity: Int) {
        toast?.cancel()
        toast = Toast.makeText(context, message, duration)
        // Applies the gravity with zero x and y offsets.
        toast?.setGravity(gravity, 0, 0)
        toast?.show()
    }
}
