/*
 * Runs a Google sign-in or sign-out and reports the outcome through the ResultHandler stored in
 * the companion. onCreate builds the API client, then reads the "LOGIN" extra: a value of 1 opens
 * the sign-in screen, and its result returns through onActivityResult to saveGooglePlusLoginData;
 * any other value connects the client and signs out. Both paths fill a SignInResults, pass it to
 * googleResultHandler and finish the activity, so the handler must be assigned before the activity
 * starts. A failed sign-in shows only a toast. The companion also keeps the most recently created
 * instance for the share methods and checks whether the Google+ app package is installed.
 */
package org.qualario.commonlibrary.socialmedia

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.WindowManager
import android.webkit.URLUtil
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.plus.Plus
import com.google.android.gms.plus.PlusShare
import org.qualario.commonlibrary.BaseApplication
import org.qualario.commonlibrary.halper.ToastHelper

class GoogleActivity : Activity() {

    var googleApiClient: GoogleApiClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stores this instance in the companion, because the share methods start their dialogs
        // from activityContext, which is whichever instance was created last.
        activityContext = this
        // The window ignores touches, so the user cannot interact with this activity while the
        // sign-in or sign-out runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // The client has to exist before either branch runs, since both sign-in and sign-out pass
        // googleApiClient to the Auth API.
        initGoogleSdk()
        if (intent == null || !intent.hasExtra("LOGIN")) {
            finish()
        } else {
            // A missing value defaults to 2, which falls into the logout branch just as 0 does;
            // only exactly 1 signs in.
            val status = intent.getIntExtra("LOGIN", 2)
            if (status == 1) {
                logInToGoogle()
            } else {
                logOutToGoogle()
            }
        }
    }

    /**
     * Initialize Google SDK implementation.
     */
    fun initGoogleSdk() {
        // Requests email and profile on top of the default sign-in, so the returned account
        // carries the email and name fields read in saveGooglePlusLoginData.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail().requestProfile().build()
        googleApiClient = GoogleApiClient.Builder(this)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .addApi(Plus.API)
            .build()
    }

    /**
     * Login to Google account.
     */
    fun logInToGoogle() {
        // The result comes back to onActivityResult under request code 9001, which is how it
        // reaches saveGooglePlusLoginData.
        startActivityForResult(
                Auth.GoogleSignInApi.getSignInIntent(googleApiClient),
                DEFAULT_AUTH_GOOGLE_REQUEST_CODE
        )
    }

    /**
     * Logout to Google account.
     */
    fun logOutToGoogle() {
        // Sign-out needs a connected client, so it is requested once the client connects; the
        // handler is told and the activity finishes without waiting for the sign-out's result.
        googleApiClient!!.registerConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
            override fun onConnected(bundle: Bundle?) {
                Auth.GoogleSignInApi.signOut(googleApiClient)
                val signInResults = SignInResults()
                signInResults.message = "Logout Successfully"
                // A status of false marks a logout while a sign-in sets true, so a single handler
                // can tell the two apart.
                signInResults.status = false
                googleResultHandler.getResults(signInResults)
                finish()
            }

            override fun onConnectionSuspended(cause: Int) {}
        })
        googleApiClient!!.connect()
    }

    /**
     * Get some user information in Google SignInResults
     */
    fun saveGooglePlusLoginData(result: GoogleSignInResult) {
        val signInResults = SignInResults()
        // A null account means the sign-in did not succeed; in that case googleResultHandler is
        // never called and the user only sees the toast.
        if (result.signInAccount != null) {
            signInResults.email = result.signInAccount!!.email
            signInResults.id = result.signInAccount!!.id
            // photoUrl may be null, and the safe call then leaves the field null instead of
            // throwing.
            signInResults.photoUrl = result.signInAccount!!.photoUrl?.toString()
            signInResults.givenName = result.signInAccount!!.givenName
            signInResults.familyName = result.signInAccount!!.familyName
            signInResults.displayName = result.signInAccount!!.displayName
            signInResults.token = result.signInAccount!!.idToken
            signInResults.serverAuthCode = result.signInAccount!!.serverAuthCode
            signInResults.message = "Signin Successfully"
            signInResults.status = true
            googleResultHandler.getResults(signInResults)
        } else {
            ToastHelper.showMessage(this,"Google Sign In fail")
        }
        // Finishes in both branches, so the untouchable activity does not stay on screen after the
        // result.
        finish()
    }

    /**
     * Used Google activity results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 9001 is handled; share dialogs started with 9002 also return here but
        // are ignored.
        when(requestCode){
            DEFAULT_AUTH_GOOGLE_REQUEST_CODE -> {
                val results = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
                saveGooglePlusLoginData(results)
            }
        }
    }

    /**
     * Revoking access from Google account
     */
    private fun revokeAccessGoogle() {
        Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback {
        }
    }

    /**
     * Share any certain content/message with google plus or gallery or other app which supports the google supported content.
     */
    fun shareContentWithGooglePlus(contentTitle: String, contentUrl: String) {
        // Launch the Google+ share dialog.
        if (!TextUtils.isEmpty(contentTitle) && !TextUtils.isEmpty(contentUrl) && URLUtil.isNetworkUrl(contentUrl)) {
            // The dialog is built only when the title and URL are non-empty and the URL is http or
            // https; otherwise the call does nothing.
            val shareDialog = PlusShare.Builder(activityContext)
                .setType(GOOGLE_SHARE_CONTENT_TYPE_TEXT)
                    .setText(contentTitle)
                    .setContentUrl(Uri.parse(contentUrl)).intent
            activityContext!!.startActivityForResult(shareDialog, DEFAULT_AUTH_GOOGLE_SHARE_REQUEST_CODE)
        }
    }

    /**
     * Share any image with google plus or gallery or other app which supports the google supported content.
     */
    fun shareDynamicBitmapWithGooglePlus(imageUri: String) {
        // Launch the Google+ share dialog.
        if (!TextUtils.isEmpty(imageUri) && URLUtil.isNetworkUrl(imageUri)) {
            // The same check applies to the image URI alone, so a content or file URI fails
            // isNetworkUrl and nothing is shared.
            val shareDialog = PlusShare.Builder(activityContext)
                .setType(GOOGLE_SHARE_CONTENT_TYPE_IMAGE)
                .addStream(Uri.parse(imageUri)).intent
            activityContext!!.startActivityForResult(shareDialog, DEFAULT_AUTH_GOOGLE_SHARE_REQUEST_CODE)
        }
    }

    /**
     * Share any image with google plus or gallery or other app which supports the google supported content.
     */
    fun shareDynamicBitmapWithGooglePlus(contentTitle: String,imageUri: String) {
        // Launch the Google+ share dialog.
        if (!TextUtils.isEmpty(contentTitle) && !TextUtils.isEmpty(imageUri) && URLUtil.isNetworkUrl(imageUri)) {
            // This overload adds caption text to the image stream, and both the title and a
            // network URI are required.
            val shareDialog = PlusShare.Builder(activityContext)
                .setType(GOOGLE_SHARE_CONTENT_TYPE_IMAGE)
                .setText(contentTitle)
                .addStream(Uri.parse(imageUri)).intent
            activityContext!!.startActivityForResult(shareDialog, DEFAULT_AUTH_GOOGLE_SHARE_REQUEST_CODE)
        }
    }

    companion object {

        private val GOOGLE_PLUS_APP_PACKAGE_NAME = "com.google.android.apps.plus"
        private val GOOGLE_SHARE_CONTENT_TYPE_TEXT = "text/plain"
        private val GOOGLE_SHARE_CONTENT_TYPE_IMAGE = "image/*"

        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException, which
         * would happen inside the sign-in and sign-out callbacks.
         */
        lateinit var googleResultHandler: ResultHandler

        private var activityContext: Activity? = null

        val DEFAULT_AUTH_GOOGLE_REQUEST_CODE = 9001
        private val DEFAULT_AUTH_GOOGLE_SHARE_REQUEST_CODE = 9002

        /**
         * Check the Google Plus App exists or not in user's device
         */
        val isGooglePlusAppInstalled: Boolean
            get() {
                // Starts as true and becomes false only when getPackageInfo throws
                // NameNotFoundException, meaning the package is not installed.
                var result = true

                val pm = BaseApplication.getInstance().packageManager
                try {
                    pm.getPackageInfo(GOOGLE_PLUS_APP_PACKAGE_NAME, PackageManager.GET_ACTIVITIES)
                } catch (exception: PackageManager.NameNotFoundException) {
                    result = false
                }

                return result
            }
    }
}
