/*
 * One test covers both history tabs. It seeds the backend with a search and with a monthly payment
 * made while payments are declined, so the payment tab shows a failed Unlimited Plan row with a
 * Retry. Retry opens PaymentActivity for that plan, and with payments accepted the payment
 * succeeds. The result is then handed back to HistoryActivity, and the payment list is reloaded to
 * show Successful.
 */
package com.app.bestride.activity

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.app.bestride.AppRun
import com.app.bestride.AppRun.texts
import com.app.bestride.R
import com.app.bestride.customclasses.CustomButton
import com.app.bestride.customclasses.MyTabLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.BackendServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HistoryActivityTest {
    @Before
    fun setUp() = AppRun.servers()

    @Test
    fun historyShowsSearchesAndPaymentsAndRetryPaysForThatPlan() {
        val id = AppRun.signedIn().getInt("id")
        AppRun.call("addUserSearches", JSONObject().put("user_id", id).put("pickup_location", "Circular Quay").put("drop_location", "Bondi Beach"))
        val card = savedCard(id)
        // Made before acceptPayments(true), so the backend records this payment as failed.
        AppRun.call("payment", JSONObject().put("user_id", id).put("card_id", card.getString("cardToken")).put("subcriptionPlanType", "Monthly"))
        val history = AppRun.start(HistoryActivity::class.java)
        AppRun.waitUntil("search history") { texts(history.window.decorView).contains("Bondi Beach") }
        assertTrue(texts(history.window.decorView).contains("Free"))

        // Tab 1 is payment history; its fragment has a view only after the idle below.
        history.findViewById<MyTabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        AppRun.idle()
        val page = history.paymentHistoryFragment!!.requireView()
        val shown = texts(page)
        // The page text is the assertion message, so a failure prints what was shown.
        assertTrue(shown, shown.contains("Unlimited Plan") && shown.contains("Failed") && shown.contains("Retry") && shown.contains("AU$ 9.99"))
        page.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<View>(R.id.rlRepeat).performClick()
        val payment = AppRun.next(PaymentActivity::class.java)
        assertEquals("Monthly", payment.intent.getStringExtra("planType"))
        // The saved card is recognised by the digits 1111 in the screen text.
        AppRun.waitUntil("saved card") { texts(payment.window.decorView).contains("1111") }

        BackendServer.acceptPayments(true)
        payment.findViewById<CustomButton>(R.id.btnMakePayment).llCustom.performClick()
        AppRun.waitUntil("activation dialog") { AppRun.dialog()?.findViewById<View>(R.id.tvBtnText) != null }
        AppRun.dialog()!!.findViewById<View>(R.id.tvBtnText).performClick()
        // Robolectric does not deliver the result itself, so PaymentActivity's result code is
        // passed to HistoryActivity by hand; the wait below expects this to reload the list.
        shadowOf(history).receiveResult(payment.intent, shadowOf(payment).resultCode, Intent())
        AppRun.waitUntil("history reloaded") { texts(page).contains("Successful") }
    }
}
