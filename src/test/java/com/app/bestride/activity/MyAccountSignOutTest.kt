/*
 * Checks the sign-out path from the account screen. After the confirm dialog, the sign-in screen
 * must open on its first page. The saved login must be cleared, and the backend must then answer a
 * profile request with status -1, showing the session has ended there.
 */
package com.app.bestride.activity

import android.view.View
import com.app.bestride.AppRun
import com.app.bestride.AppRun.click
import com.app.bestride.R
import com.app.bestride.customclasses.NonSwipeableViewPager
import com.app.bestride.loginhelper.LoginHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MyAccountSignOutTest {
    @Before
    fun setUp() = AppRun.servers()

    @Test
    fun signOutFromTheAccountScreenEndsTheSessionAndOpensSignIn() {
        val user = AppRun.signedIn()
        val account = AppRun.start(MyAccountActivity::class.java)
        // Waits for the loading dialog to close before tapping logout, so the next dialog found is
        // the confirm prompt.
        AppRun.waitUntil("profile") { AppRun.dialog() == null }
        account.click(R.id.ivLogout)
        AppRun.dialog()!!.findViewById<View>(R.id.tvConfirm).performClick()
        val auth = AppRun.next(AuthenticationActivity::class.java)
        // Page 0 of the pager is the one sign-in opens on.
        assertEquals(0, auth.findViewById<NonSwipeableViewPager>(R.id.nonSwipeableViewPager).currentItem)
        assertFalse(LoginHelper.getInstance().checkLogin())
        assertEquals(-1, AppRun.call("getUserProfile", JSONObject().put("user_id", user.getInt("id"))).getInt("status"))
    }
}
