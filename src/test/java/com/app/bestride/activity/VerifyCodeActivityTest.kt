/*
 * Robolectric tests of the mobile code screen against the backend. verifyScreen registers a fresh
 * user and opens the screen the way sign-up does, optionally with the code as an extra. smsCode
 * reads the code back from the last message the backend sent to that number, and enter types a
 * code and presses the button. The tests check that a correct code signs in, that bad codes are
 * refused on the screen or by the backend, and that resend obeys its timer.
 */
package com.app.bestride.activity

import android.content.Intent
import android.widget.TextView
import com.app.bestride.AppRun
import com.app.bestride.AppRun.click
import com.app.bestride.AppRun.texts
import com.app.bestride.R
import com.app.bestride.customclasses.VerificationCode
import com.app.bestride.loginhelper.LoginHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
class VerifyCodeActivityTest {
    /**
     * Set by verifyScreen and read by smsCode, so verifyScreen must run first in each test.
     */
    private lateinit var mobile: String

    @Before
    fun setUp() = AppRun.servers()

    /** A user just registered on the backend, and the verify screen opened as sign-up opens it. */
    private fun verifyScreen(withCode: Boolean = true): VerifyCodeActivity {
        // The remainder keeps at most eight digits; for example, n = 1234 gives the number
        // 0600001234, which differs on each run so register does not clash with earlier users.
        val n = System.nanoTime() % 100000000
        mobile = "06" + "$n".padStart(8, '0')
        val user = AppRun.call("register", JSONObject().put("email", "v$n@example.com").put("password", "secret1")
            .put("mobile_number", mobile).put("type", "Email")).getJSONObject("result").getJSONObject("user")
        val intent = Intent(AppRun.app, VerifyCodeActivity::class.java).putExtra("isChange", 0)
            .putExtra("email", user.getString("email")).putExtra("mobile", mobile)
        // Leaving the otp extra out shows whether the screen depends on it.
        if (withCode) intent.putExtra("otp", user.getInt("otp"))
        return AppRun.start(VerifyCodeActivity::class.java, intent)
    }

    /**
     * The code is the last word of the message, for example 4821 from "Your verification code is
     * 4821".
     */
    private fun smsCode() = BackendServer.lastMessage(mobile)!!.substringAfterLast(' ')

    private fun VerifyCodeActivity.enter(code: String) {
        findViewById<VerificationCode>(R.id.verificationCode).setText(code)
        click(R.id.llCustom)
    }

    @Test
    fun theCodeFromTheSmsSignsTheNewUserInAndShowsTheGuide() {
        val screen = verifyScreen()
        screen.enter(smsCode())
        AppRun.waitUntil("guide") { AppRun.dialog()?.findViewById<TextView>(R.id.tvGotIt) != null }
        // The session stored after success marks the mobile number as verified.
        assertEquals(1, LoginHelper.getInstance().isMobileVerify())
        assertTrue(texts(AppRun.dialog()!!.window!!.decorView).contains("You got 3 free searches"))
        AppRun.dialog()!!.findViewById<TextView>(R.id.tvGotIt).performClick()
        AppRun.next(BestRidePlanActivity::class.java)
    }

    @Test
    fun theBackendChecksTheCodeEnteredNotOneHandedToTheScreen() {
        // The screen has no code to compare with, so a successful sign-in shows that the backend
        // checked the code.
        verifyScreen(withCode = false).enter(smsCode())
        AppRun.waitUntil("session") { LoginHelper.getInstance().checkLogin() }
    }

    @Test
    fun anIncompleteCodeIsRefusedByTheScreenAndAWrongOneByTheBackend() {
        val screen = verifyScreen()
        // Three digits are refused on the screen before any request is sent.
        screen.enter(smsCode().take(3))
        AppRun.idle()
        assertTrue(texts(AppRun.dialog()!!.window!!.decorView).contains("The code you entered is invalid."))
        AppRun.dialog()!!.dismiss()
        // Picks a four-digit code that is sure to differ from the real one.
        screen.enter(if (smsCode() == "1000") "1001" else "1000")
        AppRun.waitUntil("backend answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid verification code", ShadowToast.getTextOfLatestToast())
        assertFalse(LoginHelper.getInstance().checkLogin())
        val login = AppRun.call("login", JSONObject().put("email", mobile).put("password", "secret1").put("type", "Mobile"))
        // The failed attempt must leave the account unverified on the backend.
        assertEquals(0, login.getJSONObject("result").getJSONObject("user").getInt("is_mobile_verify"))
    }

    @Test
    fun resendWaitsForTheTimerThenReplacesTheCode() {
        val screen = verifyScreen()
        val first = smsCode()
        screen.click(R.id.tvResendMsg)
        AppRun.idle(1000)
        // A resend tapped while the timer is running sends no new message.
        assertEquals(first, smsCode())
        // Idling two minutes lets the countdown run out, which clears the timer text.
        AppRun.idle(120_000)
        assertEquals("", screen.findViewById<TextView>(R.id.tvTimer).text.toString())
        screen.click(R.id.tvResendMsg)
        AppRun.waitUntil("new code") { smsCode() != first && AppRun.dialog() == null }
        // A new countdown starts with the fresh code.
        assertNotEquals("", screen.findViewById<TextView>(R.id.tvTimer).text.toString())
        screen.enter(smsCode())
        AppRun.waitUntil("session") { LoginHelper.getInstance().checkLogin() }
    }
}
