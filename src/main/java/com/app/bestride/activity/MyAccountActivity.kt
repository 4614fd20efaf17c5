/*
 * Shows the signed-in user's account screen and lets them edit it: profile photo, first and last
 * name, mobile number, email, home and work addresses, and logout. On creation it asks the server
 * for the profile. Every response that carries user data is stored through LoginHelper.saveLogin,
 * and the views are then redrawn from that stored state, not from the response itself. All
 * requests report back to onComplete, which dispatches on RequestCode. The static listener fields
 * on this and other activities let child screens call back into onUpdateAddress and
 * onUpdateMobile. The companion listener must be non-null before an EDIT_PROFILE response or a
 * mobile update arrives, because both dereference it with !!.
 */
package com.app.bestride.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.TextView

import com.android.volley.Request
import com.app.bestride.CommonMethods
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.api.ApiList
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.api.RestClient
import com.app.bestride.listeners.DialogConfirmationListener
import com.app.bestride.listeners.DialogDismissListener
import com.app.bestride.listeners.UpdateAddressListener
import com.app.bestride.listeners.UpdateEmailListener
import com.app.bestride.listeners.UpdateImageListener
import com.app.bestride.listeners.UpdateMobileListener
import com.app.bestride.loginhelper.LoginHelper
import com.app.bestride.utils.Content
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.activity_my_account.*

import org.qualario.commonlibrary.halper.ToastHelper
import org.qualario.commonlibrary.imagemediahandler.ImageHandler
import org.qualario.commonlibrary.imagemediahandler.ImageResultHandler
import org.qualario.commonlibrary.utils.ActivityNav
import org.json.JSONObject

class MyAccountActivity : ParentActivity(), View.OnClickListener, RequestListener<Any>,
    UpdateMobileListener, UpdateAddressListener
{
    // Records which verify link was tapped last. checkVerifyEmailMobileResponse reads it to choose
    // how to handle the reply, so it is always set before verifyMobileAndEmail is called.
    private var inputType: String = ""
    // Id of the address currently shown in the home slot, written by setHomeAddress and
    // setWorkAddress and sent by tvDeleteHome. It starts at 0 and is not reset when the slot is
    // cleared.
    private var homeAddressId: Int = 0
    private var workAddressId: Int = 0
    // Photo uploads and name saves share RequestCode.EDIT_PROFILE. This flag is true only from a
    // name save until its response or failure, so the success dialog appears for name saves and
    // not for photo uploads.
    var isProfileSave: Boolean = false

    companion object
    {
        // Shared across instances and notified after a profile edit or a mobile change so another
        // screen can refresh its profile picture.
        var listener: UpdateImageListener? = null
    }

    // The text watchers are attached before the profile request. The views stay unfilled until the
    // GET_USER_PROFILE response reaches onComplete.
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_account)
        etFirstName.addTextChangedListener(textWatcherFirstName)
        etLastName.addTextChangedListener(textWatcherLastName)
        getUserProfile()
    }

    // Redraws every section from LoginHelper's stored state. It is called after the profile fetch,
    // once saveLogin has run.
    private fun setUserData()
    {
        setProfileImage()
        setMobileNumber()
        setEmailAddress()
        setAddresses()
    }

    // circleCrop followed by centerCrop are applied in that order. The user icon is shown while
    // loading and on failure.
    private fun setProfileImage()
    {
        val options =
            RequestOptions().circleCrop().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_user_icon).error(R.drawable.ic_user_icon)
        Glide.with(this).load(LoginHelper.getInstance().profileImage()).apply(options)
            .into(ivProfile)
        // This also resets the name fields, so after every EDIT_PROFILE response, including photo
        // uploads, unsaved edits in the fields are replaced by the stored names.
        tvName.text = LoginHelper.getInstance().getFullName()
        etFirstName.setText(LoginHelper.getInstance().getFirstName())
        etLastName.setText(LoginHelper.getInstance().getLastName())
    }

    private fun setEmailAddress()
    {
        // A value of 0 means unverified: the label loses its verified icon and the verify link is
        // shown. Any other value shows the icon and hides the link.
        if (LoginHelper.getInstance().isEmailVerify() == 0)
        {
            tvLbEmail.setCompoundDrawablesWithIntrinsicBounds(0,
                0, 0, 0)
            tvVerifyEmail.visibility = View.VISIBLE
        } else
        {
            tvLbEmail.setCompoundDrawablesWithIntrinsicBounds(0,
                0, R.drawable.ic_verified, 0)
            tvVerifyEmail.visibility = View.GONE
        }
        tvEmail.text = LoginHelper.getInstance().emailId
    }

    private fun setMobileNumber()
    {
        // Two views show the number, one with the country prefix (mobileWithCountry) and one
        // without (getMobileNo).
        tvMobileNo.text = LoginHelper.getInstance().mobileWithCountry
        if (LoginHelper.getInstance().isMobileVerify() == 0)
        {
            tvLbMobile.setCompoundDrawablesWithIntrinsicBounds(0,
                0, 0, 0)
            tvVerifyMobile.visibility = View.VISIBLE
        } else
        {
            tvLbMobile.setCompoundDrawablesWithIntrinsicBounds(0,
                0, R.drawable.ic_verified, 0)
            tvVerifyMobile.visibility = View.GONE
        }
        tvMobileNumber.text = LoginHelper.getInstance().getMobileNo()
    }

    /**
     * Set user address
     */
    private fun setAddresses()
    {
        // Chooses the layout by list size. Exactly one address goes to setHomeAddress. Two or more
        // go to setWorkAddress, which reads only indices 0 and 1. An empty list resets both slots
        // to their add prompts and hides both delete labels.
        when
        {
            LoginHelper.getInstance().addresses.isNotEmpty() &&
            LoginHelper.getInstance().addresses.size == 1       ->
            {
                setHomeAddress()
            }
            LoginHelper.getInstance().addresses.isNotEmpty()    ->
            {
                setWorkAddress()
            }
            else                                                ->
            {
                customHome.img
                    .setImageDrawable(resources.getDrawable(R.drawable.ic_home))
                customWork.img
                    .setImageDrawable(resources.getDrawable(R.drawable.ic_work))
                customHome.tv.text = resources.getString(R.string.str_add_home)
                customWork.tv.text = resources.getString(R.string.str_add_work)
                customHome.setDetails(false)
                customWork.setDetails(false)
                tvDeleteHome.visibility = View.GONE
                tvDeleteWork.visibility = View.GONE
            }
        }
    }

    /**
     * Set Home Address
     */
    private fun setHomeAddress()
    {
        // Looks only at index 0. Type "Home" fills the home slot and clears the work slot. Any
        // other type fills the work slot and clears the home slot. For example, [Work] shows Work
        // in the work slot with an empty home slot. Only the filled slot's stored id is updated.
        Log.e("home",
            LoginHelper.getInstance().addresses[0].type)
        if (LoginHelper.getInstance().addresses[0].type == "Home")
        {
            customHome.tv.text = LoginHelper.getInstance().addresses.get(0).type
            customHome.setDetails(true)
            customHome.tvDetail.text =
                LoginHelper.getInstance().addresses.get(0).address
            customHome.img
                .setImageDrawable(resources.getDrawable(R.drawable.ic_home))
            tvDeleteHome.visibility = View.VISIBLE
            homeAddressId = LoginHelper.getInstance().addresses[0].id
            customWork.tv.text = resources.getString(R.string.str_add_work)
            customWork.setDetails(false)
            tvDeleteWork.visibility = View.GONE
        } else
        {
            customHome.tv.text = resources.getString(R.string.str_add_home)
            customHome.setDetails(false)
            tvDeleteHome.visibility = View.GONE
            customWork.tv.text = LoginHelper.getInstance().addresses[0].type
            customWork.setDetails(true)
            customWork.tvDetail.text =
                LoginHelper.getInstance().addresses[0].address
            customWork.img.setImageDrawable(resources.getDrawable(R.drawable.ic_work))
            tvDeleteWork.visibility = View.VISIBLE
            workAddressId = LoginHelper.getInstance().addresses[0].id
        }
    }

    private fun setWorkAddress()
    {
        // Index 0 is placed first by setHomeAddress, then index 1 overrides. For example, [Work,
        // Home]: index 0 fills the work slot, and since index 1 is not "Work", the home slot gets
        // index 1 and the work slot is rewritten from index 0. For [Home, Work], the home slot
        // comes from index 0 and the work slot from index 1.
        setHomeAddress()
        Log.e("work",
            LoginHelper.getInstance().addresses[1].type)
        if (LoginHelper.getInstance().addresses[1].type == "Work")
        {
            customWork.tv.text = LoginHelper.getInstance().addresses[1].type
            customWork.setDetails(true)
            customWork.tvDetail.text =
                LoginHelper.getInstance().addresses[1].address
            customWork.img.setImageDrawable(resources.getDrawable(R.drawable.ic_work))
            tvDeleteWork.visibility = View.VISIBLE
            workAddressId = LoginHelper.getInstance().addresses[1].id
        } else
        {
            customHome.tv.text = LoginHelper.getInstance().addresses[1].type
            customHome.setDetails(true)
            customHome.tvDetail.text =
                LoginHelper.getInstance().addresses[1].address
            customHome.img
                .setImageDrawable(resources.getDrawable(R.drawable.ic_home))
            tvDeleteHome.visibility = View.VISIBLE
            homeAddressId = LoginHelper.getInstance().addresses[1].id
            customWork.tv.text =
                LoginHelper.getInstance().addresses.get(0).type
            customWork.setDetails(true)
            customWork.tvDetail.text =
                LoginHelper.getInstance().addresses.get(0).address
            customWork.img.setImageDrawable(resources.getDrawable(R.drawable.ic_work))
            tvDeleteWork.visibility = View.VISIBLE
            workAddressId = LoginHelper.getInstance().addresses.get(0).id
        }
    }

    // Sends the bitmap as the "profile_image" part. isProfileSave stays false here, so onComplete
    // shows no success dialog.
    private fun uploadProfile(bitmap: Bitmap)
    {
        val params = HashMap<String, String>()
        params["user_id"] = LoginHelper.getInstance().userId.toString()
        RestClient.getInstance().postMultiPart(
            this,
            ApiList.APIs.editProfile.url,
            this,
            RequestCode.EDIT_PROFILE,
            true,
            params,
            bitmap,
            "profile_image")
    }

    private fun uploadFirstLastName()
    {
        // The request is made only when both trimmed names are non-empty. The flag is set before
        // sending so that onComplete can see it.
        if (isValidate())
        {
            isProfileSave = true
            val params = HashMap<String, String>()
            params["user_id"] = LoginHelper.getInstance().userId.toString()
            params["first_name"] = etFirstName.text.toString().trim()
            params["last_name"] = etLastName.text.toString().trim()
            // Uses the same endpoint and part name as the photo upload but passes a null bitmap,
            // so only the name fields are sent.
            RestClient.getInstance().postMultiPart(
                this,
                ApiList.APIs.editProfile.url,
                this,
                RequestCode.EDIT_PROFILE,
                true,
                params,
                null,
                "profile_image")
        }
    }

    /**
     * Verify mobile and email
     */
    private fun verifyMobileAndEmail()
    {
        // The "type" sent is inputType, which the onClick branch sets just before this call.
        val params = JSONObject()
        params.put("user_id", LoginHelper.getInstance().userId)
        params.put("type", inputType)
        RestClient.getInstance().post(this,
            Request.Method.POST,
            ApiList.APIs.verifyMobileAndEmail.url,
            params,
            this,
            RequestCode.VERIFY_MOBILE_EMAIL,
            true,
            true)
    }

    /**
     * Delete User Address
     */
    private fun deleteUserAddress(addressId: Int)
    {
        // The reply is stored as the user object, and setAddresses then redraws the slots from it.
        val params = JSONObject()
        params.put("user_id", LoginHelper.getInstance().userId)
        params.put("address_id", addressId)
        RestClient.getInstance().post(this,
            Request.Method.POST,
            ApiList.APIs.deleteUserAddress.url,
            params,
            this,
            RequestCode.DELETE_ADDRESS,
            true,
            true)
    }

    /**
     * Logout User
     */
    private fun logout()
    {
        val params = JSONObject()
        params.put("user_id", LoginHelper.getInstance().userId)
        RestClient.getInstance().post(this,
            Request.Method.POST,
            ApiList.APIs.logout.url,
            params,
            this,
            RequestCode.LOGOUT,
            true,
            true)
    }

    /**
     * Get User Profile
     */
    private fun getUserProfile()
    {
        val params = JSONObject()
        params.put("user_id", LoginHelper.getInstance().userId)
        RestClient.getInstance().post(this,
            Request.Method.POST,
            ApiList.APIs.getUserProfile.url,
            params,
            this,
            RequestCode.GET_USER_PROFILE,
            true,
            true)
    }

    // Every branch that casts returnObject to JSONObject saves it before redrawing, because the
    // set* methods read LoginHelper and not the response.
    override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String)
    {
        when (requestCode)
        {
            RequestCode.EDIT_PROFILE        ->
            {
                LoginHelper.getInstance().saveLogin(returnObject as JSONObject)
                setProfileImage()
                // Throws if no screen has set MyAccountActivity.listener.
                listener!!.onUpdateImageProfile()
                if (isProfileSave)
                {
                    CommonMethods.showDialogWithTitleDesc(this,
                        resources.getString(R.string.str_success),
                        resources.getString(R.string.str_success_profile),
                        resources.getString(R.string.str_ok),
                        true,
                        object : DialogDismissListener
                        {
                            override fun dismissDialog()
                            {

                            }
                        })
                    // Cleared so that a later photo upload does not show the name-save dialog.
                    isProfileSave = false
                }
            }
            RequestCode.VERIFY_MOBILE_EMAIL ->
            {
                checkVerifyEmailMobileResponse(returnObject as JSONObject, message)
            }
            RequestCode.DELETE_ADDRESS      ->
            {
                LoginHelper.getInstance().saveLogin(returnObject as JSONObject)
                setAddresses()
            }
            RequestCode.GET_USER_PROFILE    ->
            {
                LoginHelper.getInstance().saveLogin(returnObject as JSONObject)
                setUserData()
            }
            RequestCode.LOGOUT              ->
            {
                // The local session is cleared before the authentication screen opens with
                // auth_fragment 0. It is opened through callNewActivityIntent, not the
                // callActivityIntent used for other screens.
                LoginHelper.getInstance().logout()
                val intent = Intent(this,
                    AuthenticationActivity::class.java)
                intent.putExtra("auth_fragment", 0)
                ActivityNav.getInstance()!!.callNewActivityIntent(this, intent)
            }
        }
    }

    // Any failure clears the name-save flag, so a failed save never leaves a later photo upload
    // showing the success dialog.
    override fun onException(
        statusCode: Int, error: String, requestCode: RequestCode)
    {
        isProfileSave = false
        ToastHelper.showMessage(this, error)
    }

    // Only the logout and profile-fetch requests are reissued, immediately and without a limit, so
    // a lasting outage repeats them on every failure. Other request codes are dropped.
    override fun onConnectionError(requestCode: RequestCode)
    {
        isProfileSave = false
        when (requestCode)
        {
            RequestCode.LOGOUT           ->
            {
                logout()
            }
            RequestCode.GET_USER_PROFILE ->
            {
                getUserProfile()
            }
        }
    }

    // For mobile, the reply is saved. VerifyCodeActivity is given this screen as its listener and
    // receives isChange 2 with the otp, email and mobile_number from the reply. getInt and
    // getString throw JSONException if a key is missing. For email, only an information dialog is
    // shown and nothing is stored.
    private fun checkVerifyEmailMobileResponse(returnObject: JSONObject, message: String)
    {
        when (inputType)
        {
            CommonMethods.INPUT_MOBILE ->
            {
                LoginHelper.getInstance().saveLogin(returnObject)
                val intent = Intent(this, VerifyCodeActivity::class.java)
                VerifyCodeActivity.listener = this
                intent.putExtra("isChange", 2)
                intent.putExtra("otp", returnObject.getInt("otp"))
                intent.putExtra("email",
                    returnObject.getString("email"))
                intent.putExtra("mobile",
                    returnObject.getString("mobile_number"))
                ActivityNav.getInstance()!!.callActivityIntent(this, intent)
            }
            CommonMethods.INPUT_EMAIL  ->
            {
                CommonMethods.showDialogWithTitleDesc(this,
                    resources.getString(R.string.str_verification_link),
                    resources.getString(R.string.str_verification_link_desc),
                    resources.getString(R.string.str_ok),
                    true,
                    object : DialogDismissListener
                    {
                        override fun dismissDialog()
                        {

                        }
                    })
            }
        }
    }

    // Hides the first-name error as soon as the text changes, so an error shown by isValidate
    // disappears once the user types.
    private val textWatcherFirstName: TextWatcher = object : TextWatcher
    {
        override fun afterTextChanged(s: Editable?)
        {

        }

        override fun beforeTextChanged(
            s: CharSequence?, start: Int, count: Int, after: Int)
        {

        }

        override fun onTextChanged(
            s: CharSequence?, start: Int, before: Int, count: Int)
        {
            tvErrorFirst.visibility = View.GONE
        }
    }

    // Hides the last-name error in the same way.
    private val textWatcherLastName: TextWatcher = object : TextWatcher
    {
        override fun afterTextChanged(s: Editable?)
        {

        }

        override fun beforeTextChanged(
            s: CharSequence?, start: Int, count: Int, after: Int)
        {

        }

        override fun onTextChanged(
            s: CharSequence?, start: Int, before: Int, count: Int)
        {
            tvErrorLast.visibility = View.GONE
        }
    }

    override fun onClick(v: View?)
    {
        // v is dereferenced with !!, so a null view throws here.
        when (v!!.id)
        {
            R.id.ivBack ->
            {
                onBackPressed()
            }

            R.id.ivLogout ->
            {
                CommonMethods.showConfirmationDialog(this,
                    true,
                    resources.getString(R.string.str_logout),
                    resources.getString(R.string.str_logout_desc),
                    resources.getString(R.string.str_cancel),
                    resources.getString(R.string.str_confirm),
                    null,
                    object : DialogConfirmationListener
                    {
                        override fun onConfirmClick()
                        {
                            logout()
                        }

                        override fun onCancleClick()
                        {

                        }
                    })
            }

            // Tapping the camera icon or the profile area opens the image picker.
            R.id.ivSelectImage,
            R.id.rlProfile,
                ->
            {
                selectImage()
            }

            // Tapping llCustom saves the first and last names.
            R.id.llCustom ->
            {
                uploadFirstLastName()
            }

            R.id.rlHome ->
            {
                // A hidden delete label means the slot is empty, so only an empty slot opens the
                // add screen. Taps on a filled slot do nothing.
                if (tvDeleteHome.visibility == View.GONE)
                {
                    AddAddressActivity.listener = this
                    val intent = Intent(this, AddAddressActivity::class.java)
                    // The add-home content is chosen only while the slot still shows the add-home
                    // prompt. Otherwise the add-work content is sent.
                    if (customHome.tv.text.toString().trim() ==
                        resources.getString(R.string.str_add_home))
                    {
                        intent.putExtra(AddAddressActivity.EXTRA_CONTENT,
                            Content.ADD_HOME)
                    } else
                    {
                        intent.putExtra(AddAddressActivity.EXTRA_CONTENT,
                            Content.ADD_WORK)
                    }
                    ActivityNav.getInstance()!!.callActivityIntent(this, intent)
                }
            }

            R.id.rlWork ->
            {
                if (tvDeleteWork.visibility == View.GONE)
                {
                    AddAddressActivity.listener = this
                    val intent = Intent(this, AddAddressActivity::class.java)
                    // When the work slot is empty, setAddresses labels it with str_add_work, which
                    // does not match str_add_home, so this branch then sends ADD_WORK.
                    if (customWork.tv.text.toString().trim() ==
                        resources.getString(R.string.str_add_home))
                    {
                        intent.putExtra(AddAddressActivity.EXTRA_CONTENT,
                            Content.ADD_HOME)
                    } else
                    {
                        intent.putExtra(AddAddressActivity.EXTRA_CONTENT,
                            Content.ADD_WORK)
                    }
                    ActivityNav.getInstance()!!.callActivityIntent(this, intent)
                }
            }

            R.id.tvChangePassword ->
            {
                ActivityNav.getInstance()!!.callActivity(this,
                    ChangePasswordActivity::class.java)
            }

            R.id.tvVerifyEmail ->
            {
                inputType = CommonMethods.INPUT_EMAIL
                verifyMobileAndEmail()
            }

            R.id.tvChangeEmail ->
            {
                // Replaces any earlier listener with one that refetches the profile once the email
                // has been changed.
                ChangeEmailActivity.listener = object : UpdateEmailListener
                {
                    override fun onUpdateEmail(value: String)
                    {
                        getUserProfile()
                    }
                }
                ActivityNav.getInstance()!!.callActivity(this,
                    ChangeEmailActivity::class.java)
            }

            R.id.tvVerifyMobile ->
            {
                inputType = CommonMethods.INPUT_MOBILE
                verifyMobileAndEmail()
            }

            R.id.tvChangeMobile ->
            {
                // Both the change and verify screens call back into onUpdateMobile on this
                // activity.
                VerifyCodeActivity.listener = this
                ChangeMobileActivity.listener = this
                ActivityNav.getInstance()!!.callActivity(this,
                    ChangeMobileActivity::class.java)
            }

            R.id.tvDeleteHome ->
            {
                // Sends the stored id, which is still 0 if no home address has been placed since
                // creation.
                deleteUserAddress(homeAddressId)
            }

            R.id.tvDeleteWork ->
            {
                deleteUserAddress(workAddressId)
            }
        }
    }

    // Redraws the address slots from whatever LoginHelper currently holds. No request is made.
    override fun onUpdateAddress()
    {
        setAddresses()
    }

    // Notifies the companion listener first (it must be set), then refetches the profile so the
    // new number and its verification state are shown.
    override fun onUpdateMobile(value: String)
    {
        listener!!.onUpdateImageProfile()
        getUserProfile()
    }

    // Closing goes through ActivityNav.killActivity instead of the default back handling.
    override fun onBackPressed()
    {
        ActivityNav.getInstance()!!.killActivity(this)
    }

    private fun selectImage()
    {
        // On success the chosen image is shown at once and then uploaded. If the upload fails, the
        // preview stays until the next redraw from stored data. Failures only log.
        ImageHandler.getImageFromMedia(this,
            true,
            true,
            true,
            1,
            1,
            object : ImageResultHandler()
            {
                override fun onSuccess(bitmap: Bitmap)
                {
                    ivProfile.setImageBitmap(bitmap)
                    uploadProfile(bitmap)
                }

                override fun onFailure(message: String)
                {
                    Log.e("onFailure", message)
                }
            })
    }

    // Both fields are always checked, even when the first fails, so both error labels can be shown
    // at once.
    private fun isValidate(): Boolean
    {
        var isValidate =
            emptyValidation(etFirstName.text.toString().trim(), tvErrorFirst)
        if (!emptyValidation(etLastName.text.toString().trim(), tvErrorLast))
        {
            isValidate = false
        }
        return isValidate
    }

    // Callers pass trimmed text, so a whitespace-only name counts as empty. The error label is
    // shown on an empty value and hidden otherwise.
    private fun emptyValidation(text: String, tvError: TextView): Boolean
    {
        var isValidate = true
        if (text.length == 0)
        {
            tvError.visibility = View.VISIBLE
            isValidate = false
        } else
        {
            tvError.visibility = View.GONE
        }
        return isValidate
    }
}
