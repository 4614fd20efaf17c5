/*
 * Robolectric tests for buying the monthly plan: a signed-in user opens the plans screen, picks
 * the plan row, pays with a new card, and the outcome is checked both in the backend's user record
 * and in LoginHelper's local plan type. submitCard fills the add-card form and submits it, so the
 * card number is the only thing each caller varies. Payments are declined unless
 * BackendServer.acceptPayments(true) runs before checkout, and that call is the only difference
 * between the two tests.
 */
package com.app.bestride.activity

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.app.bestride.AppRun
import com.app.bestride.AppRun.texts
import com.app.bestride.R
import com.app.bestride.customclasses.CustomButton
import com.app.bestride.loginhelper.LoginHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendServer

/** Fills the add-card form as a user types it and submits it. */
internal fun AddCreditCardActivity.submitCard(number: String, expiry: String = "12/30", cvv: String = "123", name: String = "Sam Rider") {
    findViewById<EditText>(R.id.etCraditCardNumber).setText(number)
    findViewById<EditText>(R.id.etExpiryDate).setText(expiry)
    findViewById<EditText>(R.id.etCvv).setText(cvv)
    findViewById<EditText>(R.id.etHolderName).setText(name)
    // The click is sent to CustomButton's inner llCustom layout, not to the CustomButton view
    // itself.
    findViewById<CustomButton>(R.id.customBtnSubmit).llCustom.performClick()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BestRidePlanActivityTest {
    @Before
    fun setUp() = AppRun.servers()

    /** Plans screen as sign-up opens it: choose the monthly plan, pay with a new card at checkout. */
    private fun checkoutMonthly(): AddCreditCardActivity {
        val plans = AppRun.start(BestRidePlanActivity::class.java)
        // The plans arrive after the screen starts, so the test waits for the monthly price before
        // touching the list; findViewHolderForAdapterPosition returns null for a row that is not
        // yet bound, and the !! would then fail.
        AppRun.waitUntil("plans") { texts(plans.window.decorView).contains("AU$ 9.99") }
        // Adapter position 1 is the monthly row; the tap goes to its llParent.
        plans.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1)!!.itemView
            .findViewById<android.view.View>(R.id.llParent).performClick()
        plans.findViewById<CustomButton>(R.id.btnMakePayment).llCustom.performClick()
        val checkout = AppRun.next(AddCreditCardActivity::class.java)
        checkout.submitCard("4111111111111111")
        return checkout
    }

    /**
     * Reads planType straight from the backend, so the server's record is checked separately from
     * the value LoginHelper holds.
     */
    private fun backendPlan() = AppRun.call("getUserProfile", JSONObject().put("user_id", LoginHelper.getInstance().userId))
        .getJSONObject("result").getJSONObject("user").getString("planType")

    @Test
    fun declinedPaymentLeavesThePlanInactive() {
        AppRun.signedIn()
        checkoutMonthly()
        AppRun.waitUntil("declined") { ShadowToast.getTextOfLatestToast() == "Your payment was declined" }
        // An empty planType on both sides means the declined payment activated nothing.
        assertEquals("", backendPlan())
        assertEquals("", LoginHelper.getInstance().getPlanType())
    }

    @Test
    fun acceptedPaymentActivatesThePlanAndOpensHome() {
        // Set before checkout so the payment that submitCard triggers is accepted.
        BackendServer.acceptPayments(true)
        AppRun.signedIn()
        checkoutMonthly()
        // dialog() is null until the dialog shows; comparing with true turns that null into false,
        // so the wait keeps polling.
        AppRun.waitUntil("activation dialog") { AppRun.dialog()?.let { texts(it.window!!.decorView).contains("Plan Activated") } == true }
        AppRun.dialog()!!.findViewById<android.view.View>(R.id.tvBtnText).performClick()
        AppRun.next(HomeActivity::class.java)
        assertEquals("Monthly", backendPlan())
        assertEquals("Monthly", LoginHelper.getInstance().getPlanType())
    }
}
