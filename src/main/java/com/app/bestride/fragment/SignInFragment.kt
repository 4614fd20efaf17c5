/*
 * Signs a user in with an email or mobile number and a password, and then routes them onward based
 * on the server's reply. Button clicks are checked by isValidate before userLogin posts the
 * request, and RestClient calls back into onComplete, onException or onConnectionError. A verified
 * login is saved by saveLoginData, which may first show a one-time guideline dialog before
 * goToNext opens the plan screen or the home screen. The inputType field carries the detected kind
 * of identifier from the request to the response handler. The keep-me-signed-in choice is held in
 * isKeepMeSignIn and is written to SharedPreferance only after a successful login.
 */
package com.app.bestride.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.app.bestride.CommonMethods
import com.app.bestride.R
import com.app.bestride.activity.AuthenticationActivity
import com.app.bestride.activity.BestRidePlanActivity
import com.app.bestride.activity.ForgotPasswordActivity
import com.app.bestride.activity.HomeActivity
import com.app.bestride.activity.VerifyCodeActivity
import com.app.bestride.api.ApiList
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.api.RestClient
import com.app.bestride.customclasses.CustomButton
import com.app.bestride.customclasses.CustomEdittext
import com.app.bestride.customclasses.CustomGuideItem
import com.app.bestride.listeners.DialogDismissListener
import com.app.bestride.loginhelper.LoginHelper

import org.qualario.commonlibrary.halper.ToastHelper
import org.qualario.commonlibrary.utils.ActivityNav
import org.qualario.commonlibrary.utils.SharedPreferance
import org.json.JSONObject

class SignInFragment : Fragment(), RequestListener<Any> {

    /**
     * Set in onAttach, so it is available before any view callback; the host must be an
     * AuthenticationActivity, or the cast there throws ClassCastException.
     */
    private lateinit var mContext: AuthenticationActivity
    /**
     * Mirrors the checkbox icon; it is loaded from preferences at start, flipped on tap, and
     * persisted by setKeepMeSignIn.
     */
    private var isKeepMeSignIn = false
    /**
     * Holds the result of CommonMethods.getInputType for the last request; loginResponseCheck
     * branches on it, so it must be set before the reply arrives.
     */
    private var inputType = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context as AuthenticationActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sign_in, container, false)
    }

    /**
     * Every view lookup here needs the inflated view, so this runs after onCreateView; the saved
     * sign-in state is applied before any listener can fire.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // attach the eye icon to the password field
        requireView().findViewById<CustomEdittext>(R.id.etPassword)
            .setEyeImage(requireView().findViewById(R.id.ivEyePassword))

        getKeepMeSignIn()

        requireView().findViewById<ImageView>(R.id.ivEyePassword).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                onEyePasswordClick()
            }
        })

        // The icon and its label both toggle the same flag, so either one can be tapped.
        requireView().findViewById<ImageView>(R.id.ivKeepMeSignIn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                onKeepMeSignInClick()
            }
        })

        requireView().findViewById<TextView>(R.id.tvKeepMeSignIn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                onKeepMeSignInClick()
            }
        })

        requireView().findViewById<TextView>(R.id.tvForgetPassword).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                ActivityNav.getInstance()!!
                    .callActivity(mContext, ForgotPasswordActivity::class.java)
            }
        })

        // The listener sits on the button's inner llCustom layout, not on the CustomButton itself.
        requireView().findViewById<CustomButton>(R.id.customBtnSignIn).llCustom.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // No request is sent unless both fields pass validation.
                    if (isValidate()) {
                        userLogin()
                    }
                }
            })
    }

    private fun getKeepMeSignIn() {

        // The stored value is cast to Boolean, so the key must only ever hold a Boolean.
        val isSaved: Boolean = SharedPreferance.getValue(CommonMethods.KEEP_ME_SIGNED_IN, false) as Boolean

        if (isSaved) {
            // Restores the saved identifier; setKeepMeSignIn writes an empty string to PASSWORD,
            // so after a remembered login the password field is filled with empty text.
            requireView().findViewById<CustomEdittext>(R.id.etEmailMobile).et.setText(
                SharedPreferance.getValue(
                    CommonMethods.EMAIL,
                    ""
                ) as String
            )
            requireView().findViewById<CustomEdittext>(R.id.etPassword).et.setText(
                SharedPreferance.getValue(
                    CommonMethods.PASSWORD,
                    ""
                ) as String
            )

            requireView().findViewById<ImageView>(R.id.ivKeepMeSignIn)
                .setImageResource(R.drawable.ic_checkbox_tick)

            isKeepMeSignIn = true
        } else {
            requireView().findViewById<ImageView>(R.id.ivKeepMeSignIn)
                .setImageResource(R.drawable.ic_checkbox_untick)

            isKeepMeSignIn = false
        }
    }

    private fun onEyePasswordClick() {

        // Read before the input type changes and then passed to passwordEyeClick at the end of
        // this method.
        val visibility: Int = requireView().findViewById<CustomEdittext>(R.id.etPassword).tvError.visibility

        // hide password
        if (requireView().findViewById<CustomEdittext>(R.id.etPassword).et.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            requireView().findViewById<CustomEdittext>(R.id.etPassword).et.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            requireView().findViewById<ImageView>(R.id.ivEyePassword)
                .setImageResource(R.drawable.ic_eye_open)

        } else {
            // show password
            requireView().findViewById<CustomEdittext>(R.id.etPassword).et.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
            requireView().findViewById<ImageView>(R.id.ivEyePassword)
                .setImageResource(R.drawable.ic_eye_close)
        }

        // Applied after every toggle so the field keeps the app font once its input type has
        // changed.
        requireView().findViewById<CustomEdittext>(R.id.etPassword).et.typeface = ResourcesCompat.getFont(mContext, R.font.hergon_grotesk_regular)

        // set curser to end
        requireView().findViewById<CustomEdittext>(R.id.etPassword).et.setSelection(requireView().findViewById<CustomEdittext>(R.id.etPassword).et.length())

        // Passes the error label's visibility as it was before the toggle.
        requireView().findViewById<CustomEdittext>(R.id.etPassword).passwordEyeClick(visibility)
    }

    /**
     * This only changes the in-memory flag and icon; nothing is saved until a login succeeds.
     */
    private fun onKeepMeSignInClick() {
        if (isKeepMeSignIn) {
            requireView().findViewById<ImageView>(R.id.ivKeepMeSignIn)
                .setImageResource(R.drawable.ic_checkbox_untick)

            isKeepMeSignIn = false
        } else {
            requireView().findViewById<ImageView>(R.id.ivKeepMeSignIn)
                .setImageResource(R.drawable.ic_checkbox_tick)

            isKeepMeSignIn = true
        }
    }

    /**
     * Called only on paths that lead to goToNext, so a failed or unverified login leaves the
     * stored choice as it was.
     */
    private fun setKeepMeSignIn() {
        if (isKeepMeSignIn) {
            SharedPreferance.setValue(CommonMethods.KEEP_ME_SIGNED_IN, true)
            SharedPreferance.setValue(
                CommonMethods.EMAIL,
                requireView().findViewById<CustomEdittext>(R.id.etEmailMobile).et.text.toString()
                    .trim()
            )
            // Only the email or mobile is kept; a password stored before is cleared.
            SharedPreferance.setValue(CommonMethods.PASSWORD, "")
        } else {
            // Unticking clears only the flag; the stored EMAIL value is left in place, and
            // getKeepMeSignIn ignores it while the flag is false.
            SharedPreferance.setValue(CommonMethods.KEEP_ME_SIGNED_IN, false)
        }
    }

    private fun userLogin() {

        // The identifier is trimmed the same way for both the email field and the type detection,
        // so both see the same string.
        val requestParams = JSONObject()
        requestParams.put(
            "email",
            requireView().findViewById<CustomEdittext>(R.id.etEmailMobile).et.text.toString().trim()
        )
        requestParams.put(
            "password",
            requireView().findViewById<CustomEdittext>(R.id.etPassword).et.text.toString().trim()
        )
        requestParams.put("device_type", CommonMethods.DEVICE_TYPE)
        requestParams.put("device_token", CommonMethods.getDeviceToken(mContext))
        requestParams.put("fcm_token", "sdfgdsfkldjfkldjflkdjfkl")
        // Stored in the field instead of a local variable because the response callback needs it
        // later.
        inputType = CommonMethods.getInputType(
            requireView().findViewById<CustomEdittext>(R.id.etEmailMobile).et.text.toString().trim()
        )
        requestParams.put("type", inputType)

        // The fragment is the listener, so the reply comes back through onComplete with
        // RequestCode.LOGIN.
        RestClient.getInstance().post(
            activity,
            Request.Method.POST,
            ApiList.APIs.login.url,
            requestParams,
            this,
            RequestCode.LOGIN,
            true,
            true
        )
    }

    override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {
        when (requestCode) {
            // A LOGIN reply is always cast to JSONObject; any other request code is ignored.
            RequestCode.LOGIN -> loginResponseCheck(returnObject as JSONObject)
        }
    }

    override fun onException(statusCode: Int, error: String, requestCode: RequestCode) {
        ToastHelper.showMessage(mContext, error)
    }

    /**
     * On a connection error the whole login is rebuilt from the current field values and sent
     * again.
     */
    override fun onConnectionError(requestCode: RequestCode) {
        when (requestCode) {
            RequestCode.LOGIN -> userLogin()
        }
    }

    /**
     * If inputType is neither the email nor the mobile constant, no branch matches and nothing
     * happens.
     */
    private fun loginResponseCheck(returnObject: JSONObject) {
        when (inputType) {
            CommonMethods.INPUT_EMAIL -> {
                // An unverified email only gets an information dialog; the user stays on this
                // screen and no login data is saved.
                if (returnObject.getInt("is_email_verify") == 0) {
                    val strTitle = resources.getString(R.string.str_verification_link)
                    val strDesc = resources.getString(R.string.str_verification_link_desc)
                    val btnText = resources.getString(R.string.str_ok)

                    CommonMethods.showDialogWithTitleDesc(
                        mContext,
                        strTitle,
                        strDesc,
                        btnText,
                        true,
                        object : DialogDismissListener {
                            override fun dismissDialog() {
                                // not used this method here
                            }
                        })
                } else {
                    saveLoginData(returnObject)
                }
            }

            CommonMethods.INPUT_MOBILE -> {
                // An unverified mobile number is sent to code verification along with the server's
                // otp, email and mobile_number, which getInt and getString require to be present.
                if (returnObject.getInt("is_mobile_verify") == 0) {
                    val i = Intent(mContext, VerifyCodeActivity::class.java)
                    i.putExtra("isChange", 0)
                    i.putExtra("otp", returnObject.getInt("otp"))
                    i.putExtra("email", returnObject.getString("email"))
                    i.putExtra("mobile", returnObject.getString("mobile_number"))

                    ActivityNav.getInstance()!!.callActivityIntent(mContext, i)
                } else {
                    saveLoginData(returnObject)
                }
            }
        }
    }

    /**
     * The login is saved before the guideline check, so it is stored whether or not the dialog
     * appears.
     */
    private fun saveLoginData(returnObject: JSONObject) {
        LoginHelper.getInstance().saveLogin(returnObject)

        if (returnObject.has("isNewUser")) {

            // A new user has the flag reset to false, which makes the dialog below appear even if
            // it was shown for an earlier account.
            if (returnObject.getInt("isNewUser") == 1) {
                SharedPreferance.setValue(CommonMethods.IS_SHOW_GUIDELINE, false)
            }
        }

        // A false or missing flag means the guideline has not been shown yet. For example, a new
        // user has the flag set to false here, sees the dialog, and only moves on by tapping Got
        // It.
        if (SharedPreferance.getValue(CommonMethods.IS_SHOW_GUIDELINE, false) == false) {
            showGuidelineDialog(returnObject)
        } else {
            setKeepMeSignIn()
            goToNext(returnObject)
        }
    }

    private fun goToNext(returnObject: JSONObject) {
        // optInt gives 0 when isNewUser is absent, so such replies go to HomeActivity.
        if (returnObject.optInt("isNewUser") == 1) {
            val i = Intent(mContext, BestRidePlanActivity::class.java)
            ActivityNav.getInstance()!!.callActivityIntent(mContext, i)
        } else {
            // callNewActivity is used for returning users and callActivityIntent for new ones.
            ActivityNav.getInstance()!!.callNewActivity(mContext, HomeActivity::class.java)
        }
    }

    private fun isValidate(): Boolean {
        // Both checks always run with no early return, so isValidate is called on the password
        // field even when the identifier field fails.
        var isValid = true

        if (!requireView().findViewById<CustomEdittext>(R.id.etEmailMobile).isValidate()) {
            isValid = false
        }

        if (!requireView().findViewById<CustomEdittext>(R.id.etPassword).isValidate()) {
            isValid = false
        }

        return isValid
    }

    private fun showGuidelineDialog(returnObject: JSONObject) {
        // The flag is set as soon as the dialog opens, so it will not be shown again on a later
        // login unless the reply marks a new user.
        SharedPreferance.setValue(CommonMethods.IS_SHOW_GUIDELINE, true)
        val dialog = Dialog(
            requireActivity(), android.R.style.Theme_Translucent_NoTitleBar
        )
        val view: View = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_guide_lines, null)
        // Because the dialog cannot be cancelled, tapping Got It is the only way forward to
        // setKeepMeSignIn and goToNext.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(view)
        dialog.window!!.setGravity(Gravity.CENTER)

        // On Lollipop and above the dialog draws the status bar in colorMap and is pinned to the
        // top; older versions keep it centred.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            dialog.window!!.statusBarColor = resources.getColor(R.color.colorMap)
            dialog.window!!.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            dialog.window!!.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        }

        val tvGotIt = view.findViewById(R.id.tvGotIt) as TextView
        val customFreeSearches = view.findViewById(R.id.customFreeSearches) as CustomGuideItem

        val strFreeSearches = getString(R.string.str_free_searches_got)
        // Every "##" in the template is replaced with the server's free_searches count, so a value
        // of 5 puts "5" in each spot; getInt requires that key to be present.
        val finalStrFreeSearches = strFreeSearches.replace("##", returnObject.getInt("free_searches").toString(), false)
        customFreeSearches.setGuideTest(finalStrFreeSearches)

        tvGotIt.setOnClickListener {
            dialog.dismiss()
            setKeepMeSignIn()
            goToNext(returnObject)
        }

        dialog.show()
    }
}
