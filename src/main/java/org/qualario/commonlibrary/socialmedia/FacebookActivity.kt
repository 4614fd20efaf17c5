/*
 * An invisible, untouchable Activity runs a Facebook login or logout, chosen by the "LOGIN" intent
 * extra, and reports the outcome through the static facebookResultHandler. onCreate initializes
 * the SDK and creates the CallbackManager. It then either starts a read-permission login or logs
 * out at once. Login results arrive in onActivityResult, which forwards them to the
 * CallbackManager so the registered callback fires. After a successful login, an asynchronous
 * Graph "me" request fills a SignInResults for the handler. Because the handler is lateinit, it
 * must be assigned before this activity starts.
 */
package org.qualario.commonlibrary.socialmedia

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.WindowManager
import android.webkit.URLUtil

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog

import java.util.Arrays

import org.json.JSONObject

import org.qualario.commonlibrary.BaseApplication
import org.qualario.commonlibrary.customviews.CustomDialog
import org.qualario.commonlibrary.utils.PrintLog
import org.qualario.commonlibrary.utils.Utility

class FacebookActivity : Activity() {

    /**
     * Created in initFacebookSdk; onActivityResult dereferences it with !!, so it must exist
     * before a login result is delivered.
     */
    var callbackManager: CallbackManager? = null
    var fbShareDialog: ShareDialog? = null
    /**
     * Read permissions requested at login; granting "email" is what lets the Graph request return
     * an email.
     */
    private val accessUserDetailPermission = Arrays.asList("public_profile", "email")

    /**
     * Written only by isLoggedInWithFacebook and read nowhere else.
     */
    private var FBAccessToken: AccessToken? = null

    companion object {

        internal val TAG = FacebookActivity::class.java.name

        /**
         * Only this code is routed to callbackManager in onActivityResult; results with the share
         * code 64207 are not forwarded.
         */
        val DEFAULT_AUTH_FACEBOOK_REQUEST_CODE = 64206
        val DEFAULT_AUTH_FACEBOOK_SHARE_REQUEST_CODE = 64207

        /**
         * Static, so it outlives any one activity instance; reading it before assignment throws
         * UninitializedPropertyAccessException.
         */
        lateinit var facebookResultHandler: ResultHandler
        private val FIELDS = "fields"
        /**
         * Comma-separated value for the Graph "fields" parameter; getFBUserDetails reads these
         * keys from the response.
         */
        private val FB_REQUEST_PARAMETER = "id, first_name, last_name, email,gender,location,picture"
        private val FACEBOOK_APP_PACKAGE_NAME = "com.facebook.katana"
        /**
         * Holds the most recently created instance; login and share calls use it rather than this.
         */
        private lateinit var activityContext: Activity


        /**
         * A package lookup that throws NameNotFoundException means the app is absent, so the
         * getter returns false.
         */
        val isFacebookAppInstalled: Boolean


            get() {

                val pm = BaseApplication.getInstance().getPackageManager()
                try
                {
                    pm.getPackageInfo(FACEBOOK_APP_PACKAGE_NAME, PackageManager.GET_ACTIVITIES)
                    return true
                }
                catch (e: PackageManager.NameNotFoundException)
                {
                    return false
                }

            }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityContext = this
        // The window ignores touches, so the blank screen takes no input while login runs over it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // SDK setup must come before the branch below, since login registers callbackManager and
        // logout uses LoginManager.
        initFacebookSdk()

        if (intent != null && intent.hasExtra("LOGIN")) {
            // Only 1 logs in; any other value, such as 0 or the default 2, logs out.
            if (intent.getIntExtra("LOGIN", 2) == 1) {
                loginToFaceBook()
            } else {
                logoutToFacebook()
            }
        } else {
            // Without the extra, the activity closes and the handler is never called.
            finish()
        }


    }

    /* action for initialize the facebook sdk */

    fun initFacebookSdk() {
        FacebookSdk.sdkInitialize(this)
        Utility.getInstance().getHashKey()
        AppEventsLogger.activateApp(this)
        callbackManager = CallbackManager.Factory.create()
    }

    /* action for login to facebook app  */
    fun loginToFaceBook() {
        // The callback is registered right after in the same call, before any result can come back
        // through onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(activityContext, accessUserDetailPermission)
        CustomDialog.getInstance().showDialog(activityContext)
        LoginManager.getInstance()
            .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override
                fun onSuccess(loginResult: LoginResult) {

                    // The Graph request is asynchronous, so the activity finishes before the user
                    // details reach the handler.
                    getFBUserDetails()
                    CustomDialog.getInstance().hide()
                    finish()

                }

                override fun onCancel() {
                    PrintLog.log("Cancel")
                    CustomDialog.getInstance().hide()
                    finish()

                }

                override fun onError(exception: FacebookException) {
                    PrintLog.log("error :" + exception)
                    CustomDialog.getInstance().hide()
                    finish()

                }
            })

    }

    //  action for getting facebook user details  (name, email, photo, id)
    private fun getFBUserDetails() {
        val results = SignInResults()
        val request =
            GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), object : GraphRequest.GraphJSONObjectCallback {
                override fun onCompleted(user: JSONObject, response: GraphResponse) {
                    PrintLog.log(TAG, user.toString())
                    // getString throws JSONException when a key is missing, so a response without
                    // picture never reaches the handler. The email is optional: an account without
                    // one, or a refused email permission, gives "".
                    results.setDisplayName(user.getString("first_name"))
                    val profilePicUrl =
                        user.getJSONObject("picture").getJSONObject("data").getString("url")
                    results.setPhotoUrl(profilePicUrl)
                    results.setFamilyName(user.getString("last_name"))
                    results.setEmail(user.optString("email"))
                    results.setId(user.getString("id"))
                    results.setMessage("Signin Successfully")
                    results.setStatus(true)
                    facebookResultHandler.getResults(results)

                }
            })
        // Limits the response to the listed fields instead of the default set.
        val parameters = Bundle()
        parameters.putString(FIELDS, FB_REQUEST_PARAMETER)
        request.setParameters(parameters)
        request.executeAsync()
    }

    override
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            DEFAULT_AUTH_FACEBOOK_REQUEST_CODE -> {
                // Hands the result to the SDK, which calls onSuccess, onCancel or onError from
                // loginToFaceBook.
                callbackManager!!.onActivityResult(requestCode, resultCode, data)
            }
        }


    }


    /* action for logout facebook app */
    fun logoutToFacebook() {
        // Success is reported unconditionally, even if no session existed before logOut.
        val results = SignInResults()
        LoginManager.getInstance().logOut()
        results.setMessage("Signout Successfully")
        results.setStatus(true)
        facebookResultHandler.getResults(results)
        finish()
    }


    /* action for check whether the facebook is already logged in with current user */
    fun isLoggedInWithFacebook(): Boolean {
        // Any non-null current token counts as logged in; expiry is not checked here.
        FBAccessToken = AccessToken.getCurrentAccessToken()
        return FBAccessToken != null
    }


    /* action for request to share content in status dialog*/

    @Deprecated("since sdk version 4.22.0 onwards")
    fun shareContentWithDialog(
        contentTitle: String,
        contentDescription: String,
        imageUrl: String,
        contentUrl: String
    ) {
        // Both URLs must be non-empty http or https addresses; otherwise the method returns
        // without showing anything.
        if (!TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(contentUrl) && URLUtil.isNetworkUrl(
                imageUrl
            ) && URLUtil.isNetworkUrl(contentUrl)
        ) {

            // If the dialog cannot show link content, nothing happens and no error is raised.
            if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                val shareContent = ShareLinkContent.Builder()
                    .setContentTitle(if (!TextUtils.isEmpty(contentTitle)) contentTitle else "")
                    .setContentDescription(
                        if (!TextUtils.isEmpty(contentDescription)) contentDescription else ""
                    )
                    .setImageUrl(Uri.parse(imageUrl))
                    .setContentUrl(Uri.parse(contentUrl))
                    .build()

                fbShareDialog = ShareDialog(activityContext)
                fbShareDialog!!.show(shareContent)

            }

        }

    }


    /* action for request to share content in fb dialog with dynamic bitmap*/

    fun shareDynamicBitmapWithDialog(sharetImageBitmap: Bitmap?) {
        // A null bitmap is silently ignored.
        if (sharetImageBitmap != null) {
            fbShareDialog = ShareDialog(activityContext)

            val sharePhoto = SharePhoto.Builder().setBitmap(sharetImageBitmap).build()

            val content = SharePhotoContent.Builder().addPhoto(sharePhoto).build()

            fbShareDialog!!.show(content)
        }
    }


    /* action for sharing an image link in the fb share dialog */
    @Deprecated("since sdk version 4.22.0 onwards")
    fun shareLinkContentWithFb(imageUrl: String) {

        if (!TextUtils.isEmpty(imageUrl) && URLUtil.isNetworkUrl(imageUrl)) {

            // This local variable shadows the field, so fbShareDialog keeps its previous value.
            val fbShareDialog = ShareDialog(activityContext)

            val content = ShareLinkContent.Builder()
                .setImageUrl(Uri.parse(imageUrl))
                .build()

            fbShareDialog.show(content)

        }


    }


}
