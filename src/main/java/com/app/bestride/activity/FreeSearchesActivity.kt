/*
 * Shows the signed-in user's remaining paid and free searches and their invite code, and lets them
 * share a message or copy the code. On create it posts the user id to the profile endpoint. A
 * successful reply is stored through LoginHelper and then rendered, while an exception or
 * connection error renders the user object LoginHelper already holds. setSpannableString reads
 * from LoginHelper rather than from the response, so saveLogin must run before it.
 */
package com.app.bestride.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View

import com.android.volley.Request
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.api.ApiList
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.api.RestClient
import com.app.bestride.loginhelper.LoginHelper

import kotlinx.android.synthetic.main.activity_free_searches.*

import org.qualario.commonlibrary.halper.ToastHelper
import org.qualario.commonlibrary.utils.ActivityNav
import org.json.JSONObject

class FreeSearchesActivity : ParentActivity(), View.OnClickListener, RequestListener<Any> {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_free_searches)
        getUserProfile()
    }

    /**
     * Makes both count views visible and colors part of each formatted sentence in the primary
     * color. Each span starts at character 8, and its end grows with the number of digits in the
     * count: 5 searches gives an end of 24, and 12 gives 25.
     */
    private fun setSpannableString() {
        tvPaidSearchesLeft.visibility = View.VISIBLE
        tvFreeSearchesLeft.visibility = View.VISIBLE
        val userObject = LoginHelper.getInstance()!!.userObject
        val paidSpannable = SpannableString(resources.getString(R.string.str_you_have_remaining_searches_left_paid, userObject.availble_searches.toString()))
        paidSpannable.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorPrimary)), 8, 23 + userObject.availble_searches.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvPaidSearchesLeft.text = paidSpannable
        val freeSpannable = SpannableString(resources.getString(R.string.str_you_have_remaining_searches_left, userObject.free_searches.toString()))
        freeSpannable.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorPrimary)), 8, 23 + userObject.free_searches.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvFreeSearchesLeft.text = freeSpannable
        // The copy handler reads the code from this view, so until this runs a copy takes whatever
        // text the layout gave tvInviteCode.
        tvInviteCode.text = LoginHelper.getInstance()!!.inviteCode
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.llCustom -> {
                // A plain-text send intent is wrapped in a chooser so the user picks the app that
                // shares LoginHelper's share message.
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, LoginHelper.getInstance()!!.getShareMessage())
                startActivity(Intent.createChooser(intent, "Share Via"))
            }
            R.id.tvCopy -> {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The text is trimmed so that surrounding whitespace in the view is not copied.
                val clip = ClipData.newPlainText("Invite Code", tvInviteCode.text.toString().trim())
                clipboard.setPrimaryClip(clip)
                ToastHelper.showMessage(this, "Copied")
            }

            R.id.ivBack -> {
                onBackPressed()
            }
        }
    }

    /**
     * Does not call super; closing is left to ActivityNav, and the back arrow in onClick routes
     * here too.
     */
    override fun onBackPressed() {
        ActivityNav.getInstance()!!.killActivity(this)
    }

    private fun getUserProfile() {
        val jsonParams = JSONObject()
        // The profile is requested by the stored user id only, and the request code tags the reply
        // so onComplete can match it.
        jsonParams.put("user_id", LoginHelper.getInstance()!!.userId)
        RestClient.getInstance()
            .post(
                this,
                Request.Method.POST,
                ApiList.APIs.getUserProfile.url,
                jsonParams,
                this,
                RequestCode.GET_USER_PROFILE,
                true,
                true
            )
    }

    override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {
        when (requestCode) {
            RequestCode.GET_USER_PROFILE -> {
                LoginHelper.getInstance()!!.saveLogin(returnObject as JSONObject)
                setSpannableString()
            }
        }
    }

    override fun onException(statusCode: Int, error: String, requestCode: RequestCode) {
        setSpannableString()
    }

    override fun onConnectionError(requestCode: RequestCode) {
        setSpannableString()
    }
}
