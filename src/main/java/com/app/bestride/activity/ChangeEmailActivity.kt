/*
 * Lets the signed-in user submit a new email address. A click on llCustom validates
 * etEmailAddress, then changeEmailAddress posts the user id and the trimmed address. onComplete
 * stores the returned JSON as the login, passes the stored email to the shared listener, and shows
 * a verification-link dialog whose dismissal closes the screen. A connection error sends the same
 * request again, and any other failure shows its error text as a toast.
 */
package com.app.bestride.activity

import android.os.Bundle
import android.view.View
import com.android.volley.Request
import com.app.bestride.CommonMethods
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.api.ApiList
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.api.RestClient
import com.app.bestride.listeners.DialogDismissListener
import com.app.bestride.listeners.UpdateEmailListener
import com.app.bestride.loginhelper.LoginHelper
import kotlinx.android.synthetic.main.activity_change_email.*
import org.qualario.commonlibrary.halper.ToastHelper
import org.qualario.commonlibrary.utils.ActivityNav
import org.json.JSONObject

class ChangeEmailActivity : ParentActivity(), View.OnClickListener, RequestListener<Any> {

    companion object {
        /**
         * Static, so whoever opens this screen sets it beforehand; it must be non-null when a
         * CHANGE_EMAIL response arrives, because onComplete dereferences it with !!.
         */
        var listener: UpdateEmailListener? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_email)
    }

    private fun changeEmailAddress() {
        val params = JSONObject().apply {
            put("user_id", LoginHelper.getInstance().userId)
            // Trimmed so that leading or trailing spaces typed into the field are not sent as part
            // of the address.
            put("email", etEmailAddress.et.text.toString().trim())
        }
        RestClient.getInstance().post(this@ChangeEmailActivity, Request.Method.POST, ApiList.APIs.changeEmail.url, params, this@ChangeEmailActivity, RequestCode.CHANGE_EMAIL, true, true)
    }

    override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {
        when (requestCode) {
            RequestCode.CHANGE_EMAIL -> {
                // Saving the response first means the emailId read below comes from the server's
                // reply, not from the text field.
                LoginHelper.getInstance().saveLogin(returnObject as JSONObject)
                listener!!.onUpdateEmail(LoginHelper.getInstance().emailId)
                CommonMethods.showDialogWithTitleDesc(
                    this@ChangeEmailActivity,
                    resources.getString(R.string.str_verification_link),
                    resources.getString(R.string.str_verification_link_desc),
                    resources.getString(R.string.str_ok),
                    true,
                    object : DialogDismissListener {
                        override fun dismissDialog() {
                            // Closing goes through onBackPressed, which removes this activity
                            // through ActivityNav instead of the default back handling.
                            onBackPressed()
                            listener!!.onUpdateEmail(LoginHelper.getInstance().emailId)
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
            // Only CHANGE_EMAIL is retried: the whole request is rebuilt from the current field
            // text and posted again.
            RequestCode.CHANGE_EMAIL -> changeEmailAddress()
            else -> {}
        }
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.llCustom -> {
                // Nothing is sent unless the field's own validation passes.
                if (etEmailAddress.isValidate()) {
                    changeEmailAddress()
                }
            }
            R.id.backLayout -> onBackPressed()
        }
    }

    override fun onBackPressed() {
        ActivityNav.getInstance()!!.killActivity(this)
    }
}
