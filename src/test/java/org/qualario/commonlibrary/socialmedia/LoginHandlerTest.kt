/*
 * Runs LoginHandler's Google and Facebook sign-in, sharing and sign-out against the stub SDKs.
 * Each step lets the library open its own activity, plays back the result of the sign-in screen it
 * started, and checks what reaches the ResultHandler. The stubs keep the signed-in user in static
 * fields, set here through setTestAccount and setTestLogin. So each test clears them first, and
 * the cancelled sign-in runs before any user is set.
 */
package org.qualario.commonlibrary.socialmedia

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.app.bestride.AppRun
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LoginHandlerTest {
    /**
     * Every result the handler receives, in order of arrival; the tests check both the count and
     * the last entry.
     */
    private val got = ArrayList<SignInResults>()
    private val handler = object : ResultHandler() {
        override fun getResults(result: SignInResults) {
            got.add(result)
        }
    }
    private lateinit var caller: Activity

    @Before
    fun setUp() {
        // Static stub state survives between tests in the same sandbox, so both providers start
        // with nobody signed in.
        GoogleSignInApi.setTestAccount(null)
        LoginManager.getInstance().logOut()
        caller = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** The sign-in screen the library opened closes with `resultCode`; returns the library's activity. */
    private fun <T : Activity> signIn(cls: Class<T>, requestCode: Int, resultCode: Int): T {
        val activity = AppRun.next(cls)
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(requestCode, asked.requestCode)
        // The data Intent must be non-null: the Facebook stub turns a null one into a cancel even
        // on RESULT_OK.
        shadowOf(activity).receiveResult(asked.intent, resultCode, Intent())
        // Runs before results are read, because the stub GraphRequest answers /me by posting to
        // the main looper rather than at once.
        AppRun.idle()
        return activity
    }

    @Test
    fun googleSignInIsCancelledWithoutAnAccountAndReportsTheAccountOtherwise() {
        LoginHandler.googleLogin(caller, handler)
        assertTrue(signIn(GoogleActivity::class.java, 9001, Activity.RESULT_CANCELED).isFinishing)
        assertEquals(0, got.size)
        assertEquals("Google Sign In fail", ShadowToast.getTextOfLatestToast())

        GoogleSignInApi.setTestAccount(GoogleSignInAccount("g-42", "ann@example.com", "Ann Bee", "Ann", "Bee",
            Uri.parse("http://localhost/ann.png"), "id-token", "auth-code"))
        LoginHandler.googleLogin(caller, handler)
        val google = signIn(GoogleActivity::class.java, 9001, Activity.RESULT_OK)
        val r = got.single()
        assertEquals("g-42 ann@example.com Ann Bee Ann Bee http://localhost/ann.png id-token auth-code true",
            "${r.id} ${r.email} ${r.displayName} ${r.givenName} ${r.familyName} ${r.photoUrl} ${r.token} ${r.serverAuthCode} ${r.status}")
        assertTrue(google.isFinishing)

        // Share: the share screen opens with the text and link.
        google.shareContentWithGooglePlus("Compare rides", "http://localhost/invite")
        val share = shadowOf(google).nextStartedActivityForResult
        assertEquals("${Intent.ACTION_SEND} Compare rides", "${share.intent.action} ${share.intent.getStringExtra(Intent.EXTRA_TEXT)}")

        // Sign-out, once the client has connected: the handler is told and the account is no
        // longer handed out.
        LoginHandler.googleLogout(caller, handler)
        val signingOut = AppRun.next(GoogleActivity::class.java)
        AppRun.idle()
        assertTrue(signingOut.isFinishing)
        assertEquals("Logout Successfully", got.last().message)
        LoginHandler.googleLogin(caller, handler)
        signIn(GoogleActivity::class.java, 9001, Activity.RESULT_OK)
        // The two entries are the first account and the logout message; the sign-in after sign-out
        // added none, so RESULT_OK alone yields no account.
        assertEquals(2, got.size)
    }

    @Test
    fun facebookSignInIsCancelledWithoutAUserAndReportsTheUserOtherwise() {
        LoginHandler.facebookLogin(caller, handler)
        val cancelled = signIn(FacebookActivity::class.java, 64206, Activity.RESULT_CANCELED)
        assertTrue(cancelled.isFinishing && !cancelled.isLoggedInWithFacebook())
        assertEquals(0, got.size)

        LoginManager.setTestLogin("fb-77", "Ann", "Bee", "ann@example.com", "http://localhost/ann.jpg")
        LoginHandler.facebookLogin(caller, handler)
        val facebook = signIn(FacebookActivity::class.java, 64206, Activity.RESULT_OK)
        val r = got.single()
        // The email shows only because the library asked for the email permission and field;
        // otherwise the stub's /me leaves email out. displayName comes from the profile's name,
        // Ann Bee.
        assertEquals("fb-77 ann@example.com Ann Bee http://localhost/ann.jpg true",
            "${r.id} ${r.email} ${r.displayName} ${r.familyName} ${r.photoUrl} ${r.status}")
        assertTrue(facebook.isFinishing && facebook.isLoggedInWithFacebook())

        // Link share, with no photo shared before: the title goes with an empty description.
        facebook.shareContentWithDialog("Compare rides", "", "http://localhost/a.png", "http://localhost/invite")
        val share = shadowOf(facebook).nextStartedActivityForResult.intent
        // The description is empty, so the stub ShareDialog sends the content URL alone as text;
        // it uses the image URL only when no content URL is set.
        assertEquals("Compare rides http://localhost/invite", "${share.getStringExtra(Intent.EXTRA_SUBJECT)} ${share.getStringExtra(Intent.EXTRA_TEXT)}")

        LoginHandler.facebookLogout(caller, handler)
        val signedOut = AppRun.next(FacebookActivity::class.java)
        assertTrue(signedOut.isFinishing && !signedOut.isLoggedInWithFacebook())
        assertEquals("Signout Successfully", got.last().message)

        // A user without an email (or who refused it) still signs in.
        LoginManager.setTestLogin("fb-78", "Bob", "Cee", null, "http://localhost/bob.jpg")
        LoginHandler.facebookLogin(caller, handler)
        signIn(FacebookActivity::class.java, 64206, Activity.RESULT_OK)
        // With a null email, setTestLogin's JSONObject.put drops the key, so /me has no email and
        // the result carries an empty string: "fb-78 " with nothing after the space.
        assertEquals("fb-78 ", "${got.last().id} ${got.last().email}")
    }
}
