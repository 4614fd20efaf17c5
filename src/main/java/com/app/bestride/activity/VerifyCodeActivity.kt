/*
 * Runs the one-time code screen: it reads email, mobile and an isChange mode from the launching
 * Intent, starts a two-minute countdown, and lets the user submit the code or ask for a new one.
 * Both requests go through RestClient with this activity as the RequestListener, so results come
 * back in onComplete, sorted by RequestCode. A successful verify saves the login, and then
 * isChange picks the next step: modes 1 and 2 pass the returned mobile number to the static
 * listener and close, while mode 0 opens the first-run guide or the home screen.
 */
package com.app.bestride.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.android.volley.Request
import com.app.bestride.CommonMethods
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.api.ApiList
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.api.RestClient
import com.app.bestride.customclasses.CustomGuideItem
import com.app.bestride.customclasses.VerificationCode
import com.app.bestride.listeners.DialogDismissListener
import com.app.bestride.listeners.OnTextChangeListener
import com.app.bestride.listeners.UpdateMobileListener
import com.app.bestride.loginhelper.LoginHelper
import kotlinx.android.synthetic.main.activity_verify_code.*
import org.qualario.commonlibrary.halper.ToastHelper
import org.qualario.commonlibrary.utils.ActivityNav
import org.qualario.commonlibrary.utils.SharedPreferance
import org.json.JSONObject

class VerifyCodeActivity : ParentActivity(), View.OnClickListener, RequestListener<Any>,OnTextChangeListener {

    /**
     * Mode taken from the Intent, default 0; only 0, 1 and 2 are handled, and any other value
     * saves the login and shows the toast without navigating.
     */
    private var isChange = 0
    private var otp = 0
    private var email = ""
    private var mobile = ""
    companion object {
        /**
         * Static, so the caller must set it before a mode 1 or 2 verify succeeds, or the !! in
         * onComplete throws.
         */
        var listener: UpdateMobileListener? = null
    }

    /**
     * Called by VerificationCode as the user types: the shadow is hidden when isVisible is true
     * and shown otherwise.
     */
    override fun onTextChange(isVisible: Boolean) {
        if (isVisible) {
            viewShadow.visibility = View.GONE
        } else {
            viewShadow.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_code)
        // Registers this instance as VerificationCode's static listener so onTextChange follows
        // typing in this screen.
        VerificationCode.listener = this
        isChange = intent.getIntExtra("isChange", 0)
        otp = intent.getIntExtra("otp", 0)
        // Both extras are required; launching without email or mobile throws here.
        email = intent.getStringExtra("email")!!
        mobile = intent.getStringExtra("mobile")!!
        toolBar.tvSubTitle.text = resources.getString(R.string.str_sms_send_to, mobile)
        // 120000 ms is the two-minute resend countdown shown in tvTimer.
        CommonMethods.startTimer(this, 120000L, tvTimer)


    }

    private fun verifyOtp() {
        val jsonObject = JSONObject()
        with(jsonObject) {
            put("email", email)
            // Sent as a number, so leading zeros are lost, e.g. "0123" goes out as 123; text with
            // non-digits makes toInt throw.
            put("otp", verificationCode.text.toString().toInt())
            put("device_type", CommonMethods.DEVICE_TYPE)
            put("device_token", CommonMethods.getDeviceToken(this@VerifyCodeActivity))
            put("fcm_token", "sdfgdsfkldjfkldjflkdjfkl")
        }
        RestClient.getInstance().post(this, Request.Method.POST, ApiList.APIs.verifyOtp.url, jsonObject, this, RequestCode.VERIFY_OTP, true, true)
    }

    private fun resendOtp() {
        val jsonObject = JSONObject()
        with(jsonObject) {
            put("email", email)
        }
        RestClient.getInstance().post(this, Request.Method.POST, ApiList.APIs.resendOTP.url, jsonObject, this, RequestCode.RESEND_OTP, true, true)
    }

    override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {
        when (requestCode) {
            RequestCode.VERIFY_OTP -> {
                // The same response object also supplies mobile_number, isNewUser and
                // free_searches below.
                LoginHelper.getInstance().saveLogin(returnObject as JSONObject)
                ToastHelper.showMessage(this, message)
                if (isChange == 1) {
                    listener!!.onUpdateMobile(returnObject.getString("mobile_number"))
                    onBackPressed()
                } else if (isChange==0){
                    if (returnObject.getInt("isNewUser") == 1) {
                        showGuidelineDialog(returnObject.getInt("free_searches").toString())
                    } else {
                        ActivityNav.getInstance()!!.callNewActivity(this, HomeActivity::class.java)
                    }
                }else if (isChange==2){
                    listener!!.onUpdateMobile(returnObject.getString("mobile_number"))
                    onBackPressed()
                }
            }
            // The resend response is cast to Int, so any other payload type throws here.
            RequestCode.RESEND_OTP -> otp = returnObject as Int
        }
    }

    override fun onException(statusCode: Int, error: String, requestCode: RequestCode) {
        ToastHelper.showMessage(this, error)
    }

    /**
     * A connection error re-sends the same request at once, with no retry limit in this code.
     */
    override fun onConnectionError(requestCode: RequestCode) {
        when (requestCode) {
            RequestCode.VERIFY_OTP -> verifyOtp()
            RequestCode.RESEND_OTP -> resendOtp()
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tvResendMsg, R.id.tvTimer -> {
                // Resend works only when tvTimer shows blank text after trimming, so taps during
                // the countdown do nothing; the timer is restarted before the request goes out.
                if (tvTimer.text.toString().trim().isEmpty()) {
                    CommonMethods.startTimer(this, 120000L, tvTimer)
                    resendOtp()
                }
            }
            R.id.llCustom -> {
                // The backend checks the code entered; the screen only asks for all its digits.
                if (verificationCode.text.toString().length == VerificationCode.CODE_LENGTH) {
                    verifyOtp()
                } else {
                    CommonMethods.showCustomDialog(this, resources.getString(R.string.str_enter_code_invalid), resources.getString(R.string.str_ok), object : DialogDismissListener {
                        override fun dismissDialog() {
                            // Clears the field once the dialog is dismissed, so the user types the
                            // code again from the start.
                            verificationCode.setText("")
                        }

                    })
                }
            }
            R.id.ivBack -> {
                // Only mode 0 opens AuthenticationActivity again before closing; modes 1 and 2
                // just close.
                if (isChange == 0) {
                    ActivityNav.getInstance()!!.callNewActivity(this, AuthenticationActivity::class.java)
                }
                onBackPressed()
            }
        }
    }

    /**
     * System back also goes through killActivity, but unlike ivBack it never reopens
     * AuthenticationActivity.
     */
    override fun onBackPressed() {
        ActivityNav.getInstance()!!.killActivity(this)
    }

    private fun showGuidelineDialog(freeSearches: String) {
        // The guideline flag is saved before the dialog shows, so it is already set even if the
        // user never taps it.
        SharedPreferance.setValue(CommonMethods.IS_SHOW_GUIDELINE, true)
        val dialog = Dialog(this@VerifyCodeActivity, android.R.style.Theme_Translucent_NoTitleBar)
        val inflater = LayoutInflater.from(this)
        @SuppressLint("InflateParams") val convertView = inflater.inflate(R.layout.dialog_guide_lines, null)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(convertView)
        dialog.window!!.setGravity(Gravity.CENTER)
        // On API 21 and up the dialog moves to top-centre and colours the status bar; older
        // versions keep it centred.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            dialog.window!!.statusBarColor = resources.getColor(R.color.colorMap)
            dialog.window!!.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            dialog.window!!.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        }
        val tvGotIt = convertView.findViewById<TextView>(R.id.tvGotIt)
        val customFreeSearches = convertView.findViewById<CustomGuideItem>(R.id.customFreeSearches)
        // "##" is replaced by the count, e.g. free_searches 5 puts "5" into the text.
        customFreeSearches.setGuideTest(getString(R.string.str_free_searches_got).replace("##", freeSearches))
        // Cancelling is turned off above, so this button is the only way out of the dialog, and it
        // leads to BestRidePlanActivity.
        tvGotIt.setOnClickListener {
            dialog.dismiss()
            val bestRidePlanIntent = Intent(this@VerifyCodeActivity, BestRidePlanActivity::class.java)
            ActivityNav.getInstance()!!.callActivityIntent(this@VerifyCodeActivity, bestRidePlanIntent)
        }
        dialog.show()
    }
}
