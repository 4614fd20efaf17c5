package org.qualario.commonlibrary.customviews

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Window
import android.widget.ProgressBar

/**
 * The app-wide loader: one modal progress dialog at a time, shown over the given activity.
 */
class CustomDialog {

    companion object {
        private val customDialog = CustomDialog()

        fun getInstance(): CustomDialog {
            return customDialog
        }
    }

    private var dialog: Dialog? = null

    fun showDialog(activity: Activity?) {
        if (activity == null || activity.isFinishing) return
        hide()
        val progressDialog = Dialog(activity)
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog.setContentView(ProgressBar(activity))
        progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialog.setCancelable(false)
        progressDialog.show()
        dialog = progressDialog
    }

    fun isDialogShowing(): Boolean {
        return dialog?.isShowing == true
    }

    fun hide() {
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
            // The activity it was shown on is already gone.
            Log.e("CustomDialog", "" + e.message)
        }
        dialog = null
    }
}
