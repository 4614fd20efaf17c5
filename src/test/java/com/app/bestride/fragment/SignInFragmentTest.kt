/*
 * Robolectric tests of the sign-in tab against the backend. signInPage opens
 * AuthenticationActivity on that tab and returns the fragment's view, signIn fills both fields and
 * presses the button, and answered waits for any visible outcome of the request. The tests cover a
 * verified email, guide-then-plans and guide-then-Home on first sign-in, unverified email and
 * mobile paths, a wrong password and empty fields, checking the session LoginHelper holds and the
 * values kept in SharedPreferance.
 */
package com.app.bestride.fragment

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.app.bestride.AppRun
import com.app.bestride.AppRun.texts
import com.app.bestride.R
import com.app.bestride.activity.AuthenticationActivity
import com.app.bestride.activity.BestRidePlanActivity
import com.app.bestride.activity.HomeActivity
import com.app.bestride.activity.VerifyCodeActivity
import com.app.bestride.customclasses.CustomButton
import com.app.bestride.customclasses.CustomEdittext
import com.app.bestride.loginhelper.LoginHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.qualario.commonlibrary.utils.SharedPreferance
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendServer
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SignInFragmentTest {
    @Before
    fun setUp() = AppRun.servers()

    /** The sign-in tab, as sign-out opens it. */
    private fun signInPage(): View {
        // Extra value 0 selects the sign-in page of the pager.
        val intent = Intent(AppRun.app, AuthenticationActivity::class.java).putExtra("auth_fragment", 0)
        return AppRun.start(AuthenticationActivity::class.java, intent)
            .supportFragmentManager.fragments.first { it is SignInFragment }.requireView()
    }

    private fun View.signIn(id: String, password: String) {
        findViewById<CustomEdittext>(R.id.etEmailMobile).et.setText(id)
        findViewById<CustomEdittext>(R.id.etPassword).et.setText(password)
        findViewById<CustomButton>(R.id.customBtnSignIn).llCustom.performClick()
    }

    /**
     * The request may end in a dialog, a toast or a new activity; peek leaves the started activity
     * for the test to read.
     */
    private fun answered() = AppRun.waitUntil("backend answer") { AppRun.dialog()?.findViewById<View>(R.id.tvBtnText) != null || ShadowToast.getTextOfLatestToast() != null || shadowOf(AppRun.app).peekNextStartedActivity() != null }

    @Test
    fun aVerifiedEmailSignsInToHomeAndKeepsTheDetails() {
        // newUser gives back email, mobile and password, in that order.
        val (email, _, password) = AppRun.newUser()
        // Opening the link after ": " in the last email marks the address as verified.
        URL(BackendServer.lastMessage(email)!!.substringAfter(": ")).readBytes()
        SharedPreferance.setValue("isShowGuideline", true)
        val page = signInPage()
        // Turns keep-me-signed-in on before signing in.
        page.findViewById<View>(R.id.tvKeepMeSignIn).performClick()
        page.signIn(email, password)
        AppRun.next(HomeActivity::class.java)
        assertEquals(email, LoginHelper.getInstance().emailId)
        assertEquals(true, SharedPreferance.getValue("keepMeSignedIn", false))
        val again = signInPage()
        // Reopening sign-in fills in the remembered email.
        assertEquals(email, again.findViewById<CustomEdittext>(R.id.etEmailMobile).et.text.toString())
        // The password is not kept on the device.
        assertEquals("", SharedPreferance.getValue("password", ""))
        assertEquals("", again.findViewById<CustomEdittext>(R.id.etPassword).et.text.toString())
    }

    @Test
    fun aNewUsersFirstSignInShowsTheGuideThenThePlans() {
        // Builds a unique email and a 10-digit mobile starting with 08, so register does not clash
        // with earlier users.
        val n = System.nanoTime() % 100000000
        val email = "e$n@example.com"
        AppRun.call("register", JSONObject().put("email", email).put("password", "secret1").put("mobile_number", "08" + "$n".padStart(8, '0')).put("type", "Email"))
        URL(BackendServer.lastMessage(email)!!.substringAfter(": ")).readBytes()
        SharedPreferance.setValue("isShowGuideline", true)
        signInPage().signIn(email, "secret1")
        AppRun.waitUntil("guide") { AppRun.dialog()?.findViewById<TextView>(R.id.tvGotIt) != null }
        AppRun.dialog()!!.findViewById<TextView>(R.id.tvGotIt).performClick()
        AppRun.next(BestRidePlanActivity::class.java)
    }

    @Test
    fun theFirstSignInShowsTheGuideThenHome() {
        val (_, mobile, password) = AppRun.newUser()
        signInPage().signIn(mobile, password)
        AppRun.waitUntil("guide") { AppRun.dialog()?.findViewById<TextView>(R.id.tvGotIt) != null }
        // The session already exists while the guide is still showing.
        assertTrue(LoginHelper.getInstance().checkLogin())
        assertTrue(texts(AppRun.dialog()!!.window!!.decorView).contains("You got 3 free searches"))
        AppRun.dialog()!!.findViewById<TextView>(R.id.tvGotIt).performClick()
        AppRun.next(HomeActivity::class.java)
    }

    @Test
    fun anUnverifiedEmailGetsTheLinkDialogAndAnUnverifiedMobileTheCodeScreen() {
        val n = System.nanoTime() % 100000000
        val email = "u$n@example.com"
        val mobile = "07" + "$n".padStart(8, '0')
        // Registered but never verified, neither by email link nor by code.
        AppRun.call("register", JSONObject().put("email", email).put("password", "secret1").put("mobile_number", mobile).put("type", "Email"))
        val page = signInPage()
        page.signIn(email, "secret1")
        answered()
        assertTrue(texts(AppRun.dialog()!!.window!!.decorView).contains("Verify your email"))
        assertFalse(LoginHelper.getInstance().checkLogin())
        // Closes the verify-email dialog so the same page can be used again.
        AppRun.dialog()!!.findViewById<View>(R.id.tvBtnText).performClick()
        page.signIn(mobile, "secret1")
        val verify = AppRun.next(VerifyCodeActivity::class.java)
        // The verify screen's otp extra must equal the code sent by SMS.
        assertEquals("Your verification code is ${verify.intent.getIntExtra("otp", 0)}", BackendServer.lastMessage(mobile))
        assertFalse(LoginHelper.getInstance().checkLogin())
    }

    @Test
    fun aWrongPasswordIsRefused() {
        val (_, mobile, _) = AppRun.newUser()
        signInPage().signIn(mobile, "wrong12")
        answered()
        assertEquals("Invalid login details", ShadowToast.getTextOfLatestToast())
        assertFalse(LoginHelper.getInstance().checkLogin())
        // A refused sign-in starts no activity.
        assertNull(shadowOf(AppRun.app).nextStartedActivity)
    }

    @Test
    fun emptyFieldsAreRefusedOnTheScreen() {
        val page = signInPage()
        page.signIn("", "")
        // A second of idling shows that no request result arrives later.
        AppRun.idle(1000)
        assertEquals("Please enter email or mobile number", page.findViewById<CustomEdittext>(R.id.etEmailMobile).tvError.text.toString())
        assertEquals("Please enter password", page.findViewById<CustomEdittext>(R.id.etPassword).tvError.text.toString())
        assertNull(AppRun.dialog())
        assertNull(shadowOf(AppRun.app).nextStartedActivity)
    }
}
