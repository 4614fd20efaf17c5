/*
 * Tests the saved-card and payment screens, and holds the savedCard and signedInWithPlan helpers
 * that the plan tests share. It covers adding a card, refusing a short CVV or a malformed expiry
 * before sending, moving the default and removing cards (including a removal the backend refuses),
 * paying for a plan from the plans screen, the pay button when no cards exist, and the message for
 * searches bought during a monthly term. Each check reads both the screen and the backend, and
 * LoginHelper's stored flags where the app keeps them.
 */
package com.app.bestride.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.bestride.AppRun
import com.app.bestride.AppRun.click
import com.app.bestride.AppRun.texts
import com.app.bestride.R
import com.app.bestride.customclasses.CustomButton
import com.app.bestride.loginhelper.LoginHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendServer

/** A card saved on the backend for a signed-in user, as the add-card screen saves it. */
internal fun savedCard(userId: Int, number: String = "4111 1111 1111 1111"): JSONObject =
    AppRun.call("addUserCard", JSONObject().put("user_id", userId).put("card_number", number).put("card_holder", "Sam Rider")
        .put("expiry_date", "12/30").put("cvv", "123").put("card_type", "Visa")).getJSONObject("result").getJSONObject("card")

/** A signed-in user who paid for `planType` with a saved card, kept as the app keeps its login. */
internal fun signedInWithPlan(planType: String) {
    // Payments stay accepted after this call, so later payments in the same test also succeed.
    BackendServer.acceptPayments(true)
    val id = AppRun.signedIn().getInt("id")
    val card = savedCard(id)
    val paid = AppRun.call("payment", JSONObject().put("user_id", id).put("card_id", card.getString("cardToken")).put("subcriptionPlanType", planType))
    // Saving the user returned by payment gives LoginHelper the new plan type and search count.
    LoginHelper.getInstance().saveLogin(paid.getJSONObject("result").getJSONObject("user"))
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PaymentActivityTest {
    @Before
    fun setUp() = AppRun.servers()

    private fun backendCards(id: Int) = AppRun.call("getUserCard", JSONObject().put("user_id", id)).getJSONObject("result").getJSONArray("cards")

    /**
     * Needs the row at position i to be laid out, or the !! fails.
     */
    private fun row(screen: Activity, i: Int) = screen.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(i)!!.itemView

    private fun shown(screen: Activity) = texts(screen.window.decorView)

    @Test
    fun addedCardIsSavedAndListed() {
        val id = AppRun.signedIn().getInt("id")
        val cards = AppRun.start(PaymentActivity::class.java)
        cards.click(R.id.rlAddPayment)
        val add = AppRun.next(AddCreditCardActivity::class.java)
        add.submitCard("5555555555554444")
        AppRun.waitUntil("card added dialog") { AppRun.dialog()?.let { texts(it.window!!.decorView).contains("added successfully") } == true }
        AppRun.dialog()!!.findViewById<View>(R.id.tvBtnText).performClick()
        assertTrue(add.isFinishing)
        AppRun.waitUntil("new card listed") { shown(cards).contains("4444") }
        // The backend records the card type it derives from the number.
        assertEquals("MasterCard", backendCards(id).getJSONObject(0).getString("cardType"))
        // Adding a card sets the registered-card flag.
        assertEquals(1, LoginHelper.getInstance().getIsRegisteredCard())
    }

    @Test
    fun shortCvvOrExpiryWithoutSeparatorIsRefusedBeforeSending() {
        val id = AppRun.signedIn().getInt("id")
        // EXTRA_CONTENT set to IS_FROM_PAYMENT opens the add screen as if reached from payment.
        val intent = Intent(AppRun.app, AddCreditCardActivity::class.java).putExtra(AddCreditCardActivity.EXTRA_CONTENT, com.app.bestride.utils.Content.IS_FROM_PAYMENT)
        val add = AppRun.start(AddCreditCardActivity::class.java, intent)
        // A two-digit CVV is refused.
        add.submitCard("4111111111111111", cvv = "12")
        AppRun.idle(500)
        assertEquals("Please enter a valid CVV", add.findViewById<TextView>(R.id.tvErrorCvv).text.toString())

        // The separator deleted from a full date and another digit typed: refused when the field
        // is left, and on submit.
        val expiry = add.findViewById<EditText>(R.id.etExpiryDate)
        // Each text replaces the last, so the field ends as "12345".
        for (typed in listOf("12/34", "1234", "12345")) expiry.setText(typed)
        // Calls the focus listener directly, as if the field had been left.
        expiry.onFocusChangeListener.onFocusChange(expiry, false)
        assertEquals("Please enter a valid expiry date", add.findViewById<TextView>(R.id.tvErrorExpiryDate).text.toString())
        add.submitCard("4111111111111111", expiry = "12345")
        AppRun.idle(500)
        assertEquals("Please enter a valid expiry date", add.findViewById<TextView>(R.id.tvErrorExpiryDate).text.toString())
        // Neither refusal reached the backend.
        assertEquals(0, backendCards(id).length())
    }

    @Test
    fun setDefaultAndRemoveCards() {
        val id = AppRun.signedIn().getInt("id")
        savedCard(id)
        savedCard(id, "4242 4242 4242 4242")
        val cards = AppRun.start(PaymentActivity::class.java)
        AppRun.waitUntil("cards") { shown(cards).contains("4242") }
        // The first saved card starts as default, marked with the tick.
        assertTrue(row(cards, 0).findViewById<View>(R.id.ivSelectCard).isShown)

        row(cards, 1).performClick()
        // Tapping row 1 makes that card the default on the backend.
        AppRun.waitUntil("default changed") { backendCards(id).getJSONObject(1).getInt("cardDefault") == 1 }
        AppRun.waitUntil("tick moved") { row(cards, 1).findViewById<View>(R.id.ivSelectCard).isShown }
        row(cards, 1).performClick()
        // Tapping the default again only shows a toast.
        assertEquals("This card is already set as default", ShadowToast.getTextOfLatestToast())

        row(cards, 0).findViewById<View>(R.id.tvRemove).performClick()
        AppRun.dialog()!!.findViewById<View>(R.id.tvConfirm).performClick()
        // Removes the first card, the one ending 1111.
        AppRun.waitUntil("card removed") { !shown(cards).contains("1111") }
        assertEquals("4242", backendCards(id).getJSONObject(0).getString("last4"))

        // A removal the backend refuses (the card went elsewhere) leaves the list as it was.
        AppRun.call("removeUserCard", JSONObject().put("user_id", id).put("card_id", backendCards(id).getJSONObject(0).getString("cardToken")))
        row(cards, 0).findViewById<View>(R.id.tvRemove).performClick()
        AppRun.dialog()!!.findViewById<View>(R.id.tvConfirm).performClick()
        AppRun.waitUntil("refusal") { ShadowToast.getTextOfLatestToast() == "Card not found" }
        assertTrue(shown(cards).contains("4242"))
        // The flag stays 1 because the list still holds a card.
        assertEquals(1, LoginHelper.getInstance().getIsRegisteredCard())
    }

    /** J22: the plans screen of the find-ride gate sends the chosen plan here; the saved default card pays. */
    @Test
    fun payForAPlanWithTheSavedCard() {
        val id = AppRun.signedIn().getInt("id")
        savedCard(id)
        val plans = AppRun.start(BestRidePlanActivity::class.java, Intent(AppRun.app, BestRidePlanActivity::class.java)
            .putExtra("isPayment", true).putExtra("isFindRideFragment", true))
        // Waits for the plan price to show.
        AppRun.waitUntil("plans") { shown(plans).contains("AU$ 4.99") }
        plans.findViewById<CustomButton>(R.id.btnMakePayment).llCustom.performClick()
        // The pay button starts payment for a result with planType Batch.
        val started = shadowOf(plans).nextStartedActivityForResult
        assertEquals("Batch", started.intent.getStringExtra("planType"))
        val payment = AppRun.start(PaymentActivity::class.java, started.intent)
        AppRun.waitUntil("card preselected") { shown(payment).contains("1111") }
        val pay = payment.findViewById<CustomButton>(R.id.btnMakePayment)

        // Payments are not accepted yet, so this try is declined. The button stays shown and no
        // plan is saved.
        pay.llCustom.performClick()
        AppRun.waitUntil("declined") { ShadowToast.getTextOfLatestToast() == "Your payment was declined" }
        assertTrue(pay.isShown)
        assertEquals("", LoginHelper.getInstance().getPlanType())

        BackendServer.acceptPayments(true)
        pay.llCustom.performClick()
        AppRun.waitUntil("activation dialog") { AppRun.dialog()?.findViewById<View>(R.id.tvBtnText) != null }
        AppRun.dialog()!!.findViewById<View>(R.id.tvBtnText).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(payment).resultCode)
        assertEquals("Batch", LoginHelper.getInstance().getPlanType())
        // Batch gives 10 searches.
        assertEquals(10, LoginHelper.getInstance().getAvailableSearches())
        // Returning the OK result makes the plans screen finish.
        shadowOf(plans).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        assertTrue(plans.isFinishing)
    }

    @Test
    fun withoutCardsThePayButtonStaysHidden() {
        AppRun.signedIn()
        // The flag is forced to 1 with no cards saved. The screen resets it to 0 once it finds
        // none.
        LoginHelper.getInstance().setIsRegisteredCard(1)
        val payment = AppRun.start(PaymentActivity::class.java, Intent(AppRun.app, PaymentActivity::class.java)
            .putExtra("isPayment", true).putExtra("selectPlan", true).putExtra("planType", "Batch"))
        AppRun.waitUntil("pay button hidden") { !payment.findViewById<View>(R.id.btnMakePayment).isShown }
        assertEquals(0, LoginHelper.getInstance().getIsRegisteredCard())
    }

    /** A monthly subscriber who buys searches is told they start once the month ends. */
    @Test
    fun buyingSearchesDuringAMonthTellsWhenTheyStart() {
        signedInWithPlan("Monthly")
        val payment = AppRun.start(PaymentActivity::class.java, Intent(AppRun.app, PaymentActivity::class.java)
            .putExtra("isPayment", true).putExtra("selectPlan", true).putExtra("planType", "Batch"))
        AppRun.waitUntil("card") { shown(payment).contains("1111") }
        payment.findViewById<CustomButton>(R.id.btnMakePayment).llCustom.performClick()
        AppRun.waitUntil("activation dialog") { AppRun.dialog()?.findViewById<View>(R.id.tvBtnText) != null }
        // The activation dialog says the bought searches start after the current plan ends.
        assertTrue(texts(AppRun.dialog()!!.window!!.decorView).contains("after your current plan ends"))
    }
}
