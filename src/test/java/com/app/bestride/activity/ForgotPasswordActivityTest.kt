/*
 * Tests the forgot-password screen from three sides. Reached from the sign-in link, it resets the
 * password, and the new one is read back from the message BackendServer recorded. An empty field
 * is refused on the screen with no backend answer, and an unknown account is refused with the
 * backend's toast. send types into the CustomEdittext's inner et field and presses the screen's
 * llCustom button.
 */
package com.app.bestride.activity

import android.content.Intent
import android.view.View
import com.app.bestride.AppRun
import com.app.bestride.AppRun.click
import com.app.bestride.AppRun.texts
import com.app.bestride.R
import com.app.bestride.customclasses.CustomEdittext
import com.app.bestride.fragment.SignInFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ForgotPasswordActivityTest {
    @Before
    fun setUp() = AppRun.servers()

    private fun ForgotPasswordActivity.send(id: String) {
        findViewById<CustomEdittext>(R.id.etEmailMobile).et.setText(id)
        click(R.id.llCustom)
    }

    @Test
    fun theLinkOnSignInSendsANewPassword() {
        // newUser yields the email first and the account's current password third; the middle
        // value is not needed.
        val (email, _, old) = AppRun.newUser()
        // Extra auth_fragment 0 opens the authentication screen, whose SignInFragment is then
        // looked up among its fragments.
        val auth = AppRun.start(AuthenticationActivity::class.java, Intent(AppRun.app, AuthenticationActivity::class.java).putExtra("auth_fragment", 0))
        auth.supportFragmentManager.fragments.first { it is SignInFragment }.requireView().findViewById<View>(R.id.tvForgetPassword).performClick()
        val screen = AppRun.next(ForgotPasswordActivity::class.java)
        screen.send(email)
        AppRun.waitUntil("reset dialog") { AppRun.dialog()?.findViewById<View>(R.id.tvBtnText) != null }
        assertTrue(texts(AppRun.dialog()!!.window!!.decorView).contains(screen.getString(R.string.str_reset_password_email_desc)))
        // The new password is whatever follows the fixed text "Your new password is " in the last
        // message sent to that email.
        val fresh = BackendServer.lastMessage(email)!!.substringAfter("Your new password is ")
        fun login(password: String) = AppRun.call("login", JSONObject().put("email", email).put("password", password).put("type", "Email")).getInt("status")
        // Status 0 for the old password and 1 for the new one shows the reset replaced the
        // password rather than adding a second one.
        assertEquals(0, login(old))
        assertEquals(1, login(fresh))
        AppRun.dialog()!!.findViewById<View>(R.id.tvBtnText).performClick()
        // The dialog's button closes the screen, so it is finishing afterwards.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun anEmptyFieldIsRefusedOnTheScreen() {
        val screen = AppRun.start(ForgotPasswordActivity::class.java)
        screen.send("")
        // There is nothing to wait for when the input is refused locally, so the test idles a
        // fixed second and then checks that neither a dialog nor a toast appeared.
        AppRun.idle(1000)
        assertEquals("Please enter email or mobile number", screen.findViewById<CustomEdittext>(R.id.etEmailMobile).tvError.text.toString())
        assertNull(AppRun.dialog())
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUnknownAccountIsRefusedByTheBackend() {
        val screen = AppRun.start(ForgotPasswordActivity::class.java)
        screen.send("nobody@example.com")
        // Waits for any toast and then compares its text, so a wrong message fails on the assert
        // with both texts shown instead of timing out.
        AppRun.waitUntil("backend answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No account found", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
    }
}
