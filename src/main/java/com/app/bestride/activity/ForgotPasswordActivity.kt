/*
 * Sends a password-reset request for an email address or mobile number typed into one field, then
 * tells the user where to look for the reset. A valid click on llCustom calls forgotPassword,
 * which stores the input kind in inputType and posts it with the value. onComplete later reads
 * inputType to pick the email or mobile message, and dismissing that dialog leaves the screen.
 * Server failures are shown as a toast, and a connection error sends the request again.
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
import com.app.bestride.customclasses.CustomEdittext
import com.app.bestride.listeners.DialogDismissListener
import org.qualario.commonlibrary.halper.ToastHelper
import org.qualario.commonlibrary.utils.ActivityNav
import org.json.JSONObject

class ForgotPasswordActivity : ParentActivity(), View.OnClickListener, RequestListener<Any> {
    /**
     * Kind of the last submitted input, as returned by CommonMethods.getInputType. It is set just
     * before each request and read when that request's response arrives.
     */
    private var inputType: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
    }

    private fun forgotPassword() {
        val jsonObject = JSONObject()
        // The value is sent under the email key whatever its kind; the type field tells the two
        // apart.
        jsonObject.put(
            "email",
            findViewById<CustomEdittext>(R.id.etEmailMobile).et.text.toString().trim()
        )

        inputType = CommonMethods.getInputType(
            findViewById<CustomEdittext>(R.id.etEmailMobile).et.text.toString().trim()
        )
        jsonObject.put("type", inputType)
        RestClient.getInstance()
            .post(
                this,
                Request.Method.POST,
                ApiList.APIs.forgotPassword.url,
                jsonObject,
                this@ForgotPasswordActivity,
                RequestCode.FORGOT_PASSWORD,
                true,
                true
            )
    }

    override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {
        when (requestCode) {
            RequestCode.FORGOT_PASSWORD -> {
                // A type that matches neither constant shows no dialog and leaves the user on this
                // screen.
                when (inputType) {
                    CommonMethods.INPUT_EMAIL -> {
                        CommonMethods.showDialogWithTitleDesc(
                            this,
                            resources.getString(R.string.str_reset_password),
                            resources.getString(R.string.str_reset_password_email_desc),
                            resources.getString(R.string.str_ok),
                            true,
                            object : DialogDismissListener {
                                override fun dismissDialog() {
                                    onBackPressed()
                                }
                            }
                        )
                    }
                    CommonMethods.INPUT_MOBILE -> {
                        CommonMethods.showDialogWithTitleDesc(
                            this,
                            resources.getString(R.string.str_reset_password),
                            resources.getString(R.string.str_reset_password_mobile_desc),
                            resources.getString(R.string.str_ok),
                            true,
                            object : DialogDismissListener {
                                override fun dismissDialog() {
                                    onBackPressed()
                                }
                            }
                        )
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Only the message is shown; the user stays on the form and can submit again.
     */
    override fun onException(statusCode: Int, error: String, requestCode: RequestCode) {
        ToastHelper.showMessage(this@ForgotPasswordActivity, error)

    }

    /**
     * Retrying calls forgotPassword again, which rereads the field's current text instead of the
     * text first submitted.
     */
    override fun onConnectionError(requestCode: RequestCode) {
        when (requestCode) {
            RequestCode.FORGOT_PASSWORD -> {
                forgotPassword()
            }
            else -> {}
        }
    }

    override fun onClick(v: View?) {
        // v is forced non-null, and ids other than the two below are ignored.
        when (v!!.id) {
            R.id.llCustom -> {
                // The request goes out only after the custom field's own validation passes.
                if (findViewById<CustomEdittext>(R.id.etEmailMobile).isValidate()) {
                    forgotPassword()
                }
            }

            R.id.tvSupport -> {
                onBackPressed()
            }
        }
    }

    /**
     * Runs the normal back handling and then asks ActivityNav to kill this activity; the success
     * dialogs exit the same way.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        ActivityNav.getInstance()!!.killActivity(this@ForgotPasswordActivity)

    }
}
