/*
 * Tests the plan screen against the stubbed backend. It covers a Batch purchase shown as Casual
 * Plan with its searches left, an upgrade to Monthly through the payment screen, a Batch bought
 * during a Monthly term shown in a second card, and the list offered when no plan is held. Plans
 * are set up through signedInWithPlan, which pays on the backend and saves the returned user as
 * the login.
 */
package com.app.bestride.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.app.bestride.AppRun
import com.app.bestride.AppRun.texts
import com.app.bestride.R
import com.app.bestride.customclasses.CustomButton
import com.app.bestride.loginhelper.LoginHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MyPlanActivityTest {
    @Before
    fun setUp() = AppRun.servers()

    @Test
    fun currentPlanWithSearchesLeftAndUpgradeToMonthly() {
        signedInWithPlan("Batch")
        val myPlan = AppRun.start(MyPlanActivity::class.java)
        // A Batch plan gives the 10 searches shown here.
        AppRun.waitUntil("current plan") { texts(myPlan.window.decorView).contains("10 searches left") }
        assertTrue(myPlan.findViewById<View>(R.id.llConstraint).isShown)
        assertTrue(texts(myPlan.findViewById(R.id.llConstraint)).contains("Casual Plan"))

        // Upgrade on the first row starts the payment screen for a result with planType Monthly.
        myPlan.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<View>(R.id.tvUpgrade).performClick()
        val started = shadowOf(myPlan).nextStartedActivityForResult
        assertEquals("Monthly", started.intent.getStringExtra("planType"))
        // The payment screen is launched by hand from the captured intent.
        val payment = AppRun.start(PaymentActivity::class.java, started.intent)
        // 1111 is the last four of the card that signedInWithPlan saved.
        AppRun.waitUntil("saved card") { texts(payment.window.decorView).contains("1111") }
        payment.findViewById<CustomButton>(R.id.btnMakePayment).llCustom.performClick()
        AppRun.waitUntil("activation dialog") { AppRun.dialog()?.findViewById<View>(R.id.tvBtnText) != null }
        AppRun.dialog()!!.findViewById<View>(R.id.tvBtnText).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(payment).resultCode)
        // The payment's OK result is handed back so the plan screen reloads.
        shadowOf(myPlan).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        AppRun.waitUntil("monthly plan") { texts(myPlan.findViewById(R.id.llConstraint)).contains("Unlimited Plan") }
        // The free-searches line hides for a Monthly plan.
        assertFalse(myPlan.findViewById<View>(R.id.tvFreeSearchesLeft).isShown)
    }

    @Test
    fun searchesBoughtDuringAMonthShowInTheSecondCard() {
        signedInWithPlan("Monthly")
        val id = LoginHelper.getInstance().userId
        val card = AppRun.call("getUserCard", JSONObject().put("user_id", id)).getJSONObject("result").getJSONArray("cards").getJSONObject(0)
        // Buys a Batch while Monthly is current. This works because signedInWithPlan left payments
        // accepted.
        AppRun.call("payment", JSONObject().put("user_id", id).put("card_id", card.getString("cardToken")).put("subcriptionPlanType", "Batch"))
        val myPlan = AppRun.start(MyPlanActivity::class.java)
        AppRun.waitUntil("second card") { myPlan.findViewById<View>(R.id.llConstraint2).isShown }
        assertTrue(texts(myPlan.findViewById(R.id.llConstraint)).contains("Unlimited Plan"))
        assertTrue(texts(myPlan.findViewById(R.id.llConstraint2)).contains("Casual Plan"))
    }

    @Test
    fun withoutAPlanEveryPlanIsOffered() {
        AppRun.signedIn()
        val myPlan = AppRun.start(MyPlanActivity::class.java)
        // Two plans are offered when none is held.
        AppRun.waitUntil("plans") { myPlan.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount == 2 }
        assertFalse(myPlan.findViewById<View>(R.id.llCurrentPlan).isShown)
    }
}
