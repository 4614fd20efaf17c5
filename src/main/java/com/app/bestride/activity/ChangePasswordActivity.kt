/*
 * Lets the signed-in user replace their password, using two password fields that each have an eye
 * icon. onCreate links each field to its icon. Clicking an icon flips that field between masked
 * and visible text, and clicking llCustom validates both fields and posts the old and new
 * passwords. A success dialog closes the screen when dismissed, a connection error resends the
 * request, and other failures appear as a toast.
 */
package com.app.bestride.activity

import android.os.Bundle
import android.text.InputType
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.android.volley.Request
import com.app.bestride.CommonMethods
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.api.ApiList
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.api.RestClient
import com.app.bestride.listeners.DialogDismissListener
import com.app.bestride.loginhelper.LoginHelper
import kotlinx.android.synthetic.main.activity_change_password.*
import org.qualario.commonlibrary.halper.ToastHelper
import org.json.JSONObject

class ChangePasswordActivity : ParentActivity(), View.OnClickListener, RequestListener<Any> {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        etCurrentPassword.setEyeImage(ivEyeCurrentPassword)
        etNewPassword.setEyeImage(ivEyeNewPassword)
    }

    private fun hideShowCurrentPassword() {
        // Captured before the input type changes, so passwordEyeClick gets the error label's
        // visibility as it was before the toggle.
        val errorVisibility = etCurrentPassword.tvError.visibility
        // Visible is detected only by an exact match with TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        // any other value, including the masked CLASS_TEXT or VARIATION_PASSWORD pair, takes the
        // else branch and becomes visible.
        if (etCurrentPassword.et.inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            etCurrentPassword.et.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            // The icon names the action still available: masked text shows ic_eye_open, and
            // visible text shows ic_eye_close.
            ivEyeCurrentPassword.setImageResource(R.drawable.ic_eye_open)
        } else {
            etCurrentPassword.et.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            ivEyeCurrentPassword.setImageResource(R.drawable.ic_eye_close)
        }
        // Changing the input type can swap the field's typeface, so the app font is set again
        // after every toggle.
        etCurrentPassword.et.typeface =
            ResourcesCompat.getFont(this@ChangePasswordActivity, R.font.hergon_grotesk_regular)
        // Puts the cursor back at the end of the text, where it would be after typing, once the
        // input type has changed.
        etCurrentPassword.et.setSelection(etCurrentPassword.et.length())
        etCurrentPassword.passwordEyeClick(errorVisibility)
    }

    /**
     * Same toggle as hideShowCurrentPassword, applied to etNewPassword and its eye icon.
     */
    private fun hideShowNewPassword() {
        val errorVisibility = etNewPassword.tvError.visibility
        if (etNewPassword.et.inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            etNewPassword.et.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            ivEyeNewPassword.setImageResource(R.drawable.ic_eye_open)
        } else {
            etNewPassword.et.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            ivEyeNewPassword.setImageResource(R.drawable.ic_eye_close)
        }
        etNewPassword.et.typeface =
            ResourcesCompat.getFont(this@ChangePasswordActivity, R.font.hergon_grotesk_regular)
        etNewPassword.et.setSelection(etNewPassword.et.length())
        etNewPassword.passwordEyeClick(errorVisibility)
    }

    private fun changePassword() {
        val params = JSONObject().apply {
            put("user_id", LoginHelper.getInstance().userId)
            // Both passwords are trimmed before sending, so spaces at either end of a typed
            // password are never part of the request.
            put("old_password", etCurrentPassword.et.text.toString().trim())
            put("new_password", etNewPassword.et.text.toString().trim())
        }
        RestClient.getInstance().post(this@ChangePasswordActivity, Request.Method.POST, ApiList.APIs.changePassword.url, params, this@ChangePasswordActivity, RequestCode.CHANGE_PASSWORD, true, true)
    }

    override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {
        when (requestCode) {
            RequestCode.CHANGE_PASSWORD -> {
                // The dialog only confirms success: no login data is saved from returnObject, and
                // dismissing it closes the screen.
                CommonMethods.showDialogWithTitleDesc(
                    this@ChangePasswordActivity,
                    resources.getString(R.string.str_success),
                    resources.getString(R.string.str_successfully_changed_desc),
                    resources.getString(R.string.str_ok), true, object : DialogDismissListener {
                        override fun dismissDialog() {
                            onBackPressed()
                        }
                    })
            }
            else -> {}
        }
    }

    override fun onException(statusCode: Int, error: String, requestCode: RequestCode) {
        ToastHelper.showMessage(this, error)
    }

    override fun onConnectionError(requestCode: RequestCode) {
        when (requestCode) {
            // Only CHANGE_PASSWORD is retried, rebuilt from the fields' current text.
            RequestCode.CHANGE_PASSWORD -> changePassword()
            else -> {}
        }
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.ivEyeCurrentPassword -> hideShowCurrentPassword()
            R.id.ivEyeNewPassword -> hideShowNewPassword()
            R.id.llCustom -> {
                // The request is sent only when both fields pass validation.
                if (isValidate()) {
                    changePassword()
                }
            }
            R.id.backLayout -> onBackPressed()
        }
    }

    private fun isValidate(): Boolean {
        // Both isValidate calls always run, with no short-circuit, so the new-password field is
        // checked even when the current one fails; the result is true only if both pass.
        var isValid = etCurrentPassword.isValidate()
        if (!etNewPassword.isValidate()) isValid = false
        return isValid
    }

}
