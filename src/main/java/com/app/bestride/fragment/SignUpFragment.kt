/*
 * Drives a registration form: onActivityCreated wires the eye toggles, a confirm-password focus
 * check and a register button that runs isValidate before userRegister posts a JSON body through
 * RestClient. Results come back through the RequestListener callbacks on this fragment. A REGISTER
 * success opens VerifyCodeActivity with the returned otp, email and mobile number, an exception
 * shows a toast, and a connection error sends the same request again. The fragment keeps no form
 * state of its own; every value is read from the input views at the moment it is needed.
 */
package com.app.bestride.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.app.bestride.CommonMethods
import com.app.bestride.R
import com.app.bestride.activity.AuthenticationActivity
import com.app.bestride.activity.LegalPolicyActivity
import com.app.bestride.activity.VerifyCodeActivity
import com.app.bestride.api.ApiList
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.api.RestClient

import java.util.regex.Pattern

import kotlinx.android.synthetic.main.fragment_sign_up.*

import org.qualario.commonlibrary.halper.ToastHelper
import org.qualario.commonlibrary.utils.ActivityNav
import org.json.JSONException
import org.json.JSONObject

class SignUpFragment : Fragment(), RequestListener<Any> {

    /**
     * Set in onAttach by a cast, so this fragment can only attach to an AuthenticationActivity;
     * any other host throws ClassCastException there.
     */
    private lateinit var mContext: AuthenticationActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = (context as AuthenticationActivity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sign_up, container, false)
    }

    /**
     * Views reached through the synthetic layout import exist only after onCreateView has inflated
     * them, which is why all wiring happens here rather than in onAttach.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        etPassword.setEyeImage(ivEyePassword)
        etConfirmPassword.setEyeImage(ivEyeConfirmPassword)
        //SpannableString for color
        setSpannableString()

        ivEyePassword.setOnClickListener { onEyePasswordClick() }
        ivEyeConfirmPassword.setOnClickListener { onEyeConfirmPasswordClick() }

        customBtnRegister.llCustom.setOnClickListener {
            if (isValidate()) {
                userRegister()
            }
        }

        // The match is checked only when focus leaves the confirm field; this block only ever sets
        // the error visible and does not clear it itself.
        etConfirmPassword.et.setOnFocusChangeListener { _, hasFocus ->
            etConfirmPassword.focusChange(hasFocus)
            val password = etPassword.et.text.toString().trim()
            val conformPassword = etConfirmPassword.et.text.toString().trim()
            if (!hasFocus && password != conformPassword) {
                etConfirmPassword.tvError.visibility = View.VISIBLE
                etConfirmPassword.tvError.text = mContext.resources.getString(R.string.validation_password_conformation)
            }
        }

        // Invite code is optional
        etInviteCode.setDoNotValidate(true)

    }

    //For set SpannableString in TextView.
    private fun setSpannableString() {
        // The span offsets below are fixed character indexes into this string, so the string must
        // be at least 63 characters long or setSpan throws IndexOutOfBoundsException, and
        // rewording the text changes which characters become links.
        val privacyPolicyText = mContext.resources.getString(R.string.str_privacy_policy_desc)
        val ss = SpannableString(privacyPolicyText)

        val termsSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                val intent = Intent(mContext, LegalPolicyActivity::class.java)
                // This extra is the only difference from the second span, which passes 0 instead
                // of 1.
                intent.putExtra("isFromTandC", 1)
                ActivityNav.getInstance()!!.callActivityIntent(mContext, intent)
            }

            // Turns off the default link underline while keeping the inherited link paint; the
            // same range gets its own ForegroundColorSpan and UnderlineSpan below.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }

        ss.setSpan(termsSpan, 32, 44, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        var strColor = mContext.resources.getColor(R.color.colorPrimary)
        ss.setSpan(ForegroundColorSpan(strColor), 32, 44, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(UnderlineSpan(), 32, 44, 0)

        val privacySpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                val intent = Intent(mContext, LegalPolicyActivity::class.java)
                intent.putExtra("isFromTandC", 0)
                ActivityNav.getInstance()!!.callActivityIntent(mContext, intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        ss.setSpan(privacySpan, 49, 63, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        strColor = mContext.resources.getColor(R.color.colorPrimary)
        ss.setSpan(ForegroundColorSpan(strColor), 49, 63, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(UnderlineSpan(), 49, 63, 0)

        tvPrivacyPolicy.text = ss
        // LinkMovementMethod lets the TextView route touches to the ClickableSpans; without it the
        // spans are drawn but clicks do nothing.
        tvPrivacyPolicy.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun onEyePasswordClick() {
        // The error visibility is read before inputType changes, so passwordEyeClick receives the
        // state from before the toggle.
        val vis = etPassword.tvError.visibility
        // The current inputType picks the direction: a visible-password field becomes masked and
        // shows ic_eye_open, any other type becomes visible and shows ic_eye_close.
        if (etPassword.et.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            etPassword.et.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            ivEyePassword.setImageResource(R.drawable.ic_eye_open)
        } else {
            etPassword.et.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
            ivEyePassword.setImageResource(R.drawable.ic_eye_close)
        }
        // The font is reapplied after each inputType change, and the cursor is placed after the
        // last character so typing continues at the end.
        etPassword.et.typeface = ResourcesCompat.getFont(mContext, R.font.hergon_grotesk_regular)
        etPassword.et.setSelection(etPassword.et.length())
        etPassword.passwordEyeClick(vis)
    }

    /**
     * Same toggle as onEyePasswordClick, applied to the confirm field and its own eye icon.
     */
    private fun onEyeConfirmPasswordClick() {
        val vis = etConfirmPassword.tvError.visibility
        if (etConfirmPassword.et.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            etConfirmPassword.et.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            ivEyeConfirmPassword.setImageResource(R.drawable.ic_eye_open)
        } else {
            etConfirmPassword.et.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
            ivEyeConfirmPassword.setImageResource(R.drawable.ic_eye_close)
        }
        etConfirmPassword.et.typeface = ResourcesCompat.getFont(mContext, R.font.hergon_grotesk_regular)
        etConfirmPassword.et.setSelection(etConfirmPassword.et.length())
        etConfirmPassword.passwordEyeClick(vis)
    }

    /**
     * Builds the body from trimmed field values at call time; because onConnectionError calls this
     * again, a resend reads the fields afresh rather than reusing an earlier JSONObject.
     */
    private fun userRegister() {
        val jsonObject = JSONObject()
        jsonObject.put("email", etEmailAddress.et.text.toString().trim())
        jsonObject.put("password", etPassword.et.text.toString().trim())
        jsonObject.put("mobile_number", etMobileNo.et.text.toString().trim())
        jsonObject.put("device_type", CommonMethods.DEVICE_TYPE)
        jsonObject.put("device_token", CommonMethods.getDeviceToken(mContext))
        jsonObject.put("fcm_token", "sdfgdsfkldjfkldjflkdjfkl")
        jsonObject.put("invite_code", etInviteCode.et.text.toString().trim())
        // activity!! requires the fragment to be attached whenever this runs, including resends.
        jsonObject.put("country_code", CommonMethods.getCountryDialCode(activity!!))
        //Verification Type
        val pattern = Pattern.compile("[0-9]+")
        if (!pattern.matcher(etEmailAddress.et.text.toString().trim()).matches()) {
            jsonObject.put("type", CommonMethods.INPUT_EMAIL)
        } else {
            jsonObject.put("type", CommonMethods.INPUT_MOBILE)
        }
        // The reply arrives on onComplete, onException or onConnectionError tagged
        // RequestCode.REGISTER.
        RestClient.getInstance().post(mContext, Request.Method.POST, ApiList.APIs.register.url, jsonObject, this,
                RequestCode.REGISTER, true, true)
    }

    /*
    * API RESPONSE
    * */
    @Throws(JSONException::class)
    override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {
        // Only REGISTER is handled; any other request code passes through without effect.
        when (requestCode) {
            RequestCode.REGISTER -> {
                val jsonObject = returnObject as JSONObject
                val intent = Intent(mContext, VerifyCodeActivity::class.java)
                intent.putExtra("isChange", 0)
                // getInt and getString throw JSONException when a key is missing, which is what
                // the @Throws annotation declares.
                intent.putExtra("otp", jsonObject.getInt("otp"))
                intent.putExtra("email", jsonObject.getString("email"))
                intent.putExtra("mobile", jsonObject.getString("mobile_number"))
                ActivityNav.getInstance()!!.callActivityIntent(mContext, intent)
            }
        }
    }

    /**
     * Shows the error text unchanged, whatever the request code.
     */
    override fun onException(statusCode: Int, error: String, requestCode: RequestCode) {
        ToastHelper.showMessage(mContext, error)
    }

    override fun onConnectionError(requestCode: RequestCode) {
        when (requestCode) {
            // Each connection error calls userRegister once more, rebuilding the body from the
            // current fields.
            RequestCode.REGISTER -> userRegister()
        }
    }
    /*
   * END
   * */

    //For validate edit Text.
    private fun isValidate(): Boolean {
        // Every check runs even after one fails, so all invalid fields show their errors at once
        // instead of stopping at the first.
        var isValidate = true

        if (!etEmailAddress.isValidate()) {
            isValidate = false
        }

        if (!etMobileNo.isValidate()) {
            isValidate = false
        }

        if (!etPassword.isValidate()) {
            isValidate = false
        }

        if (!etConfirmPassword.isValidate()) {
            isValidate = false
        }

        // isValidate runs a second time on the confirm field, and the match check runs only when
        // that field passes; for example, password "abc1" and confirm "abc2" both pass their own
        // checks, then the mismatch shows the confirmation error and the method returns false.
        if (etConfirmPassword.isValidate()) {
            val password = etPassword.et.text.toString().trim()
            val conformPassword = etConfirmPassword.et.text.toString().trim()
            if (password != conformPassword) {
                etConfirmPassword.tvError.visibility = View.VISIBLE
                etConfirmPassword.tvError.text = mContext.resources.getString(R.string.validation_password_conformation)
                isValidate = false
            }
        }

        return isValidate
    }
}
