/*
 * One test covers the invite flow. The signed-in user's invite code is shown, copied to the
 * clipboard and put into a share chooser, and a friend registering with it raises the free
 * searches from 3 to 5. The friend's sign-up goes straight to the backend, and the screen is
 * started again to read the new count.
 */
package com.app.bestride.activity

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.app.bestride.AppRun
import com.app.bestride.AppRun.click
import com.app.bestride.AppRun.texts
import com.app.bestride.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FreeSearchesActivityTest {
    @Before
    fun setUp() = AppRun.servers()

    @Test
    fun inviteCodeIsCopiedAndSharedAndAFriendsSignUpEarnsFreeSearches() {
        val code = AppRun.signedIn().getString("invite_code")
        var screen = AppRun.start(FreeSearchesActivity::class.java)
        // Waits until the shown code equals the profile's, since the screen fills it in after
        // starting.
        AppRun.waitUntil("invite code") { screen.findViewById<TextView>(R.id.tvInviteCode).text.toString() == code }
        assertTrue(texts(screen.window.decorView).contains("You have 3 free searches left"))

        screen.click(R.id.tvCopy)
        val clip = (AppRun.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(code, clip.getItemAt(0).text.toString())
        screen.click(R.id.llCustom)
        // Sharing starts a chooser; the actual share intent is wrapped inside it as EXTRA_INTENT.
        val chooser = shadowOf(AppRun.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))

        // System.nanoTime makes the friend's email and mobile differ on each run; the mobile is
        // "05" followed by nanoTime modulo 100000000, at most eight more digits.
        AppRun.call("register", JSONObject().put("email", "friend${System.nanoTime()}@example.com").put("password", "secret1")
            .put("mobile_number", "05${System.nanoTime() % 100000000}").put("type", "Email").put("invite_code", code))
        // A new instance is started so the count is loaded again after the friend's sign-up.
        screen = AppRun.start(FreeSearchesActivity::class.java)
        AppRun.waitUntil("bonus searches") { texts(screen.window.decorView).contains("You have 5 free searches left") }
    }
}
