/*
 * Checks that four side-menu entries on Home each start their own screen, in the order My plan,
 * Payment, Searches and History.
 */
package com.app.bestride.activity

import android.view.View
import com.app.bestride.AppRun
import com.app.bestride.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeActivityMenuTest {
    @Before
    fun setUp() = AppRun.servers()

    /** The side menu's items open their screens; "My plan" opens the current plan (issue 12 item 2). */
    @Test
    fun menuItemsOpenTheirScreens() {
        AppRun.signedIn()
        // A device location is set before Home starts, as in the other Home tests.
        AppRun.location(-33.8688, 151.2093)
        val home = AppRun.start(HomeActivity::class.java)
        // Each tap is followed by nextStartedActivity, which takes the recorded intent, so the
        // list holds one class name per entry in tap order.
        val opened = listOf(R.id.menuItemMyPlan, R.id.menuItemPayment, R.id.menuItemSearches, R.id.menuItemHistory).map { id ->
            home.window.decorView.findViewById<View>(id).findViewById<View>(R.id.menuItemConstraint).performClick()
            shadowOf(AppRun.app).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(MyPlanActivity::class.java, PaymentActivity::class.java, FreeSearchesActivity::class.java,
            HistoryActivity::class.java).map { it.name }, opened)
    }
}
