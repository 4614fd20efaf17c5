/*
 * Checks that the help screen shows the FAQ and legal texts that the launch path from Splash to
 * Authentication stores under the "faq" and "termsAndPolicy" preference keys. The FAQ list is
 * checked through its first row, and the two legal texts through the WebViews on the pager's
 * second and third pages.
 */
package com.app.bestride.activity

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.bestride.AppRun
import com.app.bestride.R
import com.app.bestride.customclasses.NonSwipeableViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.qualario.commonlibrary.utils.SharedPreferance
import org.qualario.commonlibrary.viewpagernav.ViewPagerAdapter
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HelpActivityTest {
    @Before
    fun setUp() = AppRun.servers()

    @Test
    fun helpShowsTheFaqAndLegalTextsFetchedAtStartUp() {
        AppRun.start(SplashActivity::class.java)
        AppRun.next(AuthenticationActivity::class.java)
        // Help starts only after both stored texts are non-empty, so its content reflects what
        // start-up fetched.
        AppRun.waitUntil("help texts") { listOf("faq", "termsAndPolicy").all { (SharedPreferance.getValue(it, "") as String).isNotEmpty() } }
        val help = AppRun.start(HelpActivity::class.java)
        val list = help.findViewById<RecyclerView>(R.id.recyclerFaq)
        AppRun.idle()
        // After the idle the list is laid out, and child 0 is the first FAQ entry.
        val row = list.getChildAt(0)
        assertEquals("How does fare comparison work?", row.findViewById<TextView>(R.id.tvQuestions).text.toString())
        // Tapping the row's parent expands it; after another idle its answer view must be visible.
        row.findViewById<View>(R.id.parent).performClick()
        AppRun.idle()
        assertTrue(list.getChildAt(0).findViewById<View>(R.id.tvAnswer).isShown)
        val pages = help.findViewById<NonSwipeableViewPager>(R.id.nonSwipeableViewPager).adapter as ViewPagerAdapter
        for ((tab, heading) in listOf(1 to "Terms of Use", 2 to "Privacy Policy")) {
            val web = pages.getItem(tab).requireView().findViewById<WebView>(R.id.webViewLegalPolicy)
            // Each page's WebView must have been loaded with HTML that contains the heading as an
            // h3 element.
            assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("<h3>$heading</h3>"))
        }
    }
}
