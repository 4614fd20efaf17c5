/*
 * Robolectric tests of the start-up screen's choice between sign-up, Home and the update prompt.
 * Each test sets the store version on GoogleServer or a session with AppRun, starts
 * SplashActivity, and checks which activity it starts next or whether it starts none.
 */
package com.app.bestride.activity

import com.app.bestride.AppRun
import com.app.bestride.AppRun.texts
import com.app.bestride.R
import com.app.bestride.customclasses.NonSwipeableViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.GoogleServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SplashActivityTest {
    @Before
    fun setUp() = AppRun.servers()

    @Test
    fun currentAppWithoutSessionOpensSignUp() {
        GoogleServer.setStoreVersion("1.7.1") // older than the app's 1.8, part by part
        AppRun.start(SplashActivity::class.java)
        val auth = AppRun.next(AuthenticationActivity::class.java)
        // Pager page 1 is the sign-up page, confirmed by the Register text.
        assertEquals(1, auth.findViewById<NonSwipeableViewPager>(R.id.nonSwipeableViewPager).currentItem)
        assertTrue(texts(auth.window.decorView).contains("Register"))
    }

    @Test
    fun currentAppWithSessionOpensHome() {
        // A stored session makes Splash go to Home instead of authentication.
        AppRun.signedIn()
        AppRun.start(SplashActivity::class.java)
        AppRun.next(HomeActivity::class.java)
    }

    @Test
    fun publishedNewerVersionHoldsTheAppAtTheUpdateDialog() {
        // A published version newer than the app's must block the app from going on.
        GoogleServer.setStoreVersion("9.9")
        AppRun.start(SplashActivity::class.java)
        AppRun.waitUntil("update dialog") { AppRun.dialog() != null }
        assertTrue(texts(AppRun.dialog()!!.window!!.decorView).contains("Update available"))
        // Twenty idles of 200 ms, 4 s in all, give any delayed start the chance to run; none may
        // happen.
        repeat(20) { AppRun.idle(200) }
        assertNull(shadowOf(AppRun.app).nextStartedActivity)
    }
}
