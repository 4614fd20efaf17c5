package org.qualario.commonlibrary.socialmedia

import android.content.Context
import android.content.Intent

/**
 * LoginHandler to initiate login or logout request for Google or Facebook.
 */
class LoginHandler {

    /**
     * Each call stores its handler in a static field before launching. A second call replaces the
     * first handler before the first result arrives.
     */
    companion object {

        /**
         * Initiate login request with google and register results in handler.
         */
        fun googleLogin(context: Context, handler: ResultHandler) {
            GoogleActivity.googleResultHandler = handler
            val googleIntent = Intent(context, GoogleActivity::class.java)
            // 1 asks GoogleActivity to sign in; the logout call below sends 0.
            googleIntent.putExtra("LOGIN", 1)
            context.startActivity(googleIntent)
        }

        /**
         * Initiate logout request with google and register results in handler.
         */
        fun googleLogout(context: Context
                         , handler: ResultHandler) {
            GoogleActivity.googleResultHandler = handler
            val googleIntent = Intent(context, GoogleActivity::class.java)
            googleIntent.putExtra("LOGIN", 0)
            context.startActivity(googleIntent)
        }

        /**
         * Initiate login request with facebook and register results in handler.
         */
        fun facebookLogin(context: Context, handler: ResultHandler) {
            FacebookActivity.facebookResultHandler = handler
            val facebookIntent = Intent(context, FacebookActivity::class.java)
            // This uses the same "LOGIN" key and 1/0 values as the Google calls.
            facebookIntent.putExtra("LOGIN", 1)
            context.startActivity(facebookIntent)
        }

        /**
         * Initiate logout request with facebook and register results in handler.
         */
        fun facebookLogout(context: Context
                          , handler: ResultHandler) {
            FacebookActivity.facebookResultHandler = handler
            val facebookIntent = Intent(context, FacebookActivity::class.java)
            facebookIntent.putExtra("LOGIN", 0)
            context.startActivity(facebookIntent)
        }
    }
}
