/*
 * Robolectric tests of the sign-up tab. signUpPage returns the SignUpFragment view, from a new
 * AuthenticationActivity or from one passed in; fill enters the four fields, presses register and
 * idles; error reads a field's message only while it is shown. The tests check that registration
 * sends an SMS code and opens the verify screen, that bad input is refused before any request,
 * that duplicates are refused by the backend, and that the legal links show texts fetched by
 * Splash.
 */
package com.app.bestride.fragment

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.app.bestride.AppRun
import com.app.bestride.R
import com.app.bestride.activity.AuthenticationActivity
import com.app.bestride.activity.LegalPolicyActivity
import com.app.bestride.activity.SplashActivity
import com.app.bestride.activity.VerifyCodeActivity
import com.app.bestride.customclasses.CustomButton
import com.app.bestride.customclasses.CustomEdittext
import com.app.bestride.customclasses.NonSwipeableViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.qualario.commonlibrary.utils.SharedPreferance
import org.qualario.commonlibrary.viewpagernav.ViewPagerAdapter
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SignUpFragmentTest {
    @Before
    fun setUp() = AppRun.servers()

    /**
     * Passing in an activity lets a test reuse the one Splash opened, whose legal texts are
     * already loaded.
     */
    private fun signUpPage(auth: AuthenticationActivity = AppRun.start(AuthenticationActivity::class.java)): View =
        auth.supportFragmentManager.fragments.first { it is SignUpFragment }.requireView()

    private fun View.fill(email: String, mobile: String, password: String, confirm: String) {
        findViewById<CustomEdittext>(R.id.etEmailAddress).et.setText(email)
        findViewById<CustomEdittext>(R.id.etMobileNo).et.setText(mobile)
        findViewById<CustomEdittext>(R.id.etPassword).et.setText(password)
        findViewById<CustomEdittext>(R.id.etConfirmPassword).et.setText(confirm)
        findViewById<CustomButton>(R.id.customBtnRegister).llCustom.performClick()
        AppRun.idle()
    }

    /**
     * An error view that is not shown counts as "", so leftover text in a hidden view is not
     * mistaken for an error.
     */
    private fun View.error(id: Int) = findViewById<CustomEdittext>(id).tvError.let { if (it.isShown) it.text.toString() else "" }

    @Test
    fun signUpSendsTheCodeAndOpensTheVerifyScreen() {
        val n = System.nanoTime() % 100000000
        // A unique 10-digit mobile starting with 05, built the same way as the email.
        val mobile = "05" + "$n".padStart(8, '0')
        signUpPage().fill("new$n@example.com", mobile, "secret1", "secret1")
        val verify = AppRun.next(VerifyCodeActivity::class.java)
        assertEquals("new$n@example.com", verify.intent.getStringExtra("email"))
        // The code handed to the verify screen is the one the backend texted.
        assertEquals("Your verification code is ${verify.intent.getIntExtra("otp", 0)}", BackendServer.lastMessage(mobile))
    }

    @Test
    fun emptyFieldsAreRefusedOnTheScreen() {
        val page = signUpPage()
        page.fill("", "", "", "")
        assertEquals("Please enter email address", page.error(R.id.etEmailAddress))
        assertEquals("Please enter mobile number", page.error(R.id.etMobileNo))
        assertEquals("Please enter password", page.error(R.id.etPassword))
        // No dialog means no request was made.
        assertNull(AppRun.dialog())
    }

    @Test
    fun malformedValuesAreRefusedOnTheScreen() {
        val page = signUpPage()
        // No top-level domain, a four-digit mobile and a three-character password each break a
        // different rule.
        page.fill("rider@example", "0512", "abc", "abc")
        assertEquals("Please enter a valid email address", page.error(R.id.etEmailAddress))
        assertEquals("Please enter a valid mobile number", page.error(R.id.etMobileNo))
        // "abc" has 3 characters, below the lower limit of 6.
        assertEquals("Password must be 6 to 12 characters", page.error(R.id.etPassword))
        assertNull(AppRun.dialog())
    }

    @Test
    fun aConfirmationThatDiffersIsRefusedOnTheScreen() {
        val page = signUpPage()
        page.fill("other@example.com", "0511112222", "secret1", "secret2")
        // Only the confirm field reports an error; the other values are valid.
        assertEquals("Passwords do not match", page.error(R.id.etConfirmPassword))
        assertNull(AppRun.dialog())
    }

    @Test
    fun anEmailAlreadyRegisteredIsRefusedByTheBackend() {
        val (email, _, _) = AppRun.newUser()
        // Only the email repeats, so the refusal comes from the email check.
        signUpPage().fill(email, "0599990000", "secret1", "secret1")
        AppRun.waitUntil("backend answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast())
        // The refusal keeps the user on sign-up.
        assertNull(shadowOf(AppRun.app).nextStartedActivity)
    }

    @Test
    fun termsAndPrivacyLinksOpenTheirTabWithTheTextsFetchedAtStartUp() {
        AppRun.start(SplashActivity::class.java)
        val auth = AppRun.next(AuthenticationActivity::class.java)
        // Splash stores the fetched legal texts under termsAndPolicy; the wait lasts until that
        // value is no longer empty.
        AppRun.waitUntil("legal texts") { (SharedPreferance.getValue("termsAndPolicy", "") as String).isNotEmpty() }
        val links = signUpPage(auth).findViewById<TextView>(R.id.tvPrivacyPolicy)
        // Spans are sorted by start position, so index 0 is the first link in the text.
        val spans = (links.text as Spanned).let { t -> t.getSpans(0, t.length, ClickableSpan::class.java).sortedBy { t.getSpanStart(it) } }
        // Each triple holds the span index, the tab it should open and the heading its HTML must
        // contain.
        for ((span, tab, heading) in listOf(Triple(0, 0, "Terms of Use"), Triple(1, 1, "Privacy Policy"))) {
            spans[span].onClick(links)
            val legal = AppRun.next(LegalPolicyActivity::class.java)
            val pager = legal.findViewById<NonSwipeableViewPager>(R.id.nonSwipeableViewPager)
            assertEquals(tab, pager.currentItem)
            val page: Fragment = (pager.adapter as ViewPagerAdapter).getItem(tab)
            // Reads the HTML the WebView was last given through loadDataWithBaseURL.
            val html = shadowOf(page.requireView().findViewById<WebView>(R.id.webViewLegalPolicy)).lastLoadDataWithBaseURL.data
            // On failure, the message shows the full HTML that was loaded.
            assertTrue(html, html.contains("<h3>$heading</h3>"))
        }
    }
}
