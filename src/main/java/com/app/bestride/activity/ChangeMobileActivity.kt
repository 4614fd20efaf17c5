/*
 * Lets the signed-in user submit a new mobile number and hands off to code verification. A valid
 * etMobileNo triggers changeMobileNumber, which posts the user id, trimmed number and the device's
 * country dial code. On success the reply is saved as the login, the listener receives the
 * returned number, and VerifyCodeActivity is started with the OTP, email and number from that
 * reply. This screen then closes, and a connection error resends the request.
 */
package com.app.bestride.activity

import android.content.Intent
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
import com.app.bestride.listeners.UpdateMobileListener
import com.app.bestride.loginhelper.LoginHelper
import kotlinx.android.synthetic.main.activity_change_mobile.*
import org.qualario.commonlibrary.halper.ToastHelper
import org.qualario.commonlibrary.utils.ActivityNav
import org.json.JSONObject

class ChangeMobileActivity : ParentActivity(), View.OnClickListener, RequestListener<Any> {

    companion object {
        /**
         * Static and set from outside; it must be non-null when a CHANGE_MOBILE response
         * completes, since onComplete calls it through !!.
         */
        var listener: UpdateMobileListener? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_mobile)
    }

    private fun changeMobileNumber() {
        val params = JSONObject().apply {
            put("user_id", LoginHelper.getInstance().userId)
            put("mobile_number", etMobileNo.et.text.toString().trim())
            // The dial code comes from CommonMethods for this context and travels with the number,
            // so the server gets both parts separately.
            put("country_code", CommonMethods.getCountryDialCode(this@ChangeMobileActivity))
        }
        RestClient.getInstance().post(this@ChangeMobileActivity, Request.Method.POST, ApiList.APIs.changeMobileNumber.url, params, this@ChangeMobileActivity, RequestCode.CHANGE_MOBILE, true, true)
    }

    override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {
        when (requestCode) {
            RequestCode.CHANGE_MOBILE -> {
                // The reply must hold mobile_number, email and an integer otp; getString and
                // getInt throw JSONException when a key is missing.
                val returnObj = (returnObject as JSONObject)
                LoginHelper.getInstance().saveLogin(returnObj)
                ChangeMobileActivity.listener!!.onUpdateMobile(returnObj.getString("mobile_number"))
                val intent = Intent(this@ChangeMobileActivity, VerifyCodeActivity::class.java)
                // isChange is set to 1 and otp is put as an Int, so VerifyCodeActivity must read
                // these extras with matching types.
                intent.putExtra("isChange", 1)
                intent.putExtra("otp", returnObj.getInt("otp"))
                intent.putExtra("email", returnObj.getString("email"))
                intent.putExtra("mobile", returnObj.getString("mobile_number"))
                ActivityNav.getInstance()!!.callActivityIntent(this@ChangeMobileActivity, intent)
                // This screen is killed right after VerifyCodeActivity is launched.
                onBackPressed()
            }
            else -> {}
        }
    }

    override fun onException(statusCode: Int, error: String, requestCode: RequestCode) {
        ToastHelper.showMessage(this, error)
    }

    override fun onConnectionError(requestCode: RequestCode) {
        when (requestCode) {
            // A connection failure simply reposts the same number and dial code, read again from
            // the field.
            RequestCode.CHANGE_MOBILE -> changeMobileNumber()
            else -> {}
        }
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.llCustom -> {
                if (etMobileNo.isValidate()) {
                    changeMobileNumber()
                }
            }
            R.id.backLayout -> onBackPressed()
        }
    }

    override fun onBackPressed() {
        ActivityNav.getInstance()!!.killActivity(this)
    }
}
