/*
 * Drives the Home screen's find-ride button against the stubbed backend. It covers four cases: the
 * free-search dialog that leads to ride details, the no-searches dialog with its ignore, share and
 * register choices, a search the server refuses, and the renew prompt for a lapsed monthly plan.
 * setUp starts the servers, signs a user in and saves a Home address for the quick pick to copy.
 * Before Home is launched, a test may spend searches or add a card through direct backend calls,
 * so the screen reads that state when it loads. The searches the app actually sent are then read
 * back from the backend's history.
 */
package com.app.bestride.activity

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.app.bestride.AppRun
import com.app.bestride.AppRun.click
import com.app.bestride.AppRun.texts
import com.app.bestride.R
import com.app.bestride.customclasses.CustomButton
import com.app.bestride.customclasses.CustomDestination
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.BackendServer

/** Find ride on Home with the free-search and plan gate, and the renew-plan prompt. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeFindRideTest {
    /**
     * The pickup is the address expected for the location that home() sets. Searches recorded by
     * spendSearches use the same pickup and drop, so they look like ones the app sent.
     */
    private val pickup = "Bennelong Point, Sydney NSW 2000, Australia"
    private val drop = "Eddy Ave, Haymarket NSW 2000, Australia"
    /**
     * Set in setUp. userId reads it on every use, so neither may be touched before setUp runs.
     */
    private lateinit var user: JSONObject
    private val userId get() = user.getInt("id")

    @Before
    fun setUp() {
        AppRun.servers()
        user = AppRun.signedIn()
        // This saved Home address is what the llCustomHome quick pick in home() copies into the
        // drop-off field. Its latitude is checked against the sent search in the first test.
        AppRun.call("addUserAddress", JSONObject().put("user_id", userId).put("type", "Home").put("address", drop)
            .put("latitude", -33.8832).put("longitude", 151.207))
    }

    /** Spends the user's searches; with `card`, registers a card too (its token is returned). */
    private fun spendSearches(card: Boolean): String? {
        // Records three searches directly on the backend. The no-searches tests later still count
        // exactly three, which proves the app itself sent none.
        repeat(3) { AppRun.call("addUserSearches", JSONObject().put("user_id", userId).put("pickup_location", pickup).put("drop_location", drop)) }
        // Without a card there is nothing to return. Only the renew test uses the token, to pay
        // for a plan.
        if (!card) return null
        // The token is read from result.card.cardToken, which is the value the payment call takes
        // as card_id.
        return AppRun.call("addUserCard", JSONObject().put("user_id", userId).put("card_number", "4242424242424242")
            .put("card_holder", "Rider").put("expiry_date", "12/39").put("cvv", "123"))
            .getJSONObject("result").getJSONObject("card").getString("cardToken")
    }

    /** Home at the Opera House once the profile has loaded; the drop is then set from the Home quick pick. */
    private fun home(pickDrop: Boolean = true): HomeActivity {
        // The location is set before launch so the pickup field can fill from it.
        AppRun.location(-33.85678, 151.21530)
        val home = AppRun.start(HomeActivity::class.java)
        val pickupField = home.findViewById<EditText>(R.id.etPickUpLocation)
        val homeRow = home.findViewById<CustomDestination>(R.id.customHome)
        // Waits for both the pickup text and the Home row's detail. Clicking the quick pick before
        // the profile loads would copy an empty address.
        AppRun.waitUntil("pickup and profile") { pickupField.text.isNotEmpty() && homeRow.tvDetail.text.isNotEmpty() }
        // pickDrop = false leaves the drop-off empty. The renew test needs this, because its
        // prompt must appear without any search being started.
        if (pickDrop) home.click(R.id.llCustomHome)
        return home
    }

    /**
     * Clicks the CustomButton's inner llCustom view rather than the button itself.
     */
    private fun findRide(home: HomeActivity) = home.findViewById<CustomButton>(R.id.customBtnFindRide).llCustom.performClick()

    /**
     * Returns the backend's list of searches for the user. Tests count it and read its first
     * entry.
     */
    private fun searches(): JSONArray = AppRun.call("getUserAllHistory", JSONObject().put("user_id", userId))
        .getJSONObject("result").getJSONObject("history").getJSONArray("tripsHistory")

    @Test
    fun withSearchesLeftTheSearchIsSentAndRideDetailsShowTheFares() {
        val home = home()
        assertEquals(drop, home.findViewById<EditText>(R.id.etDropOffLocation).text.toString())
        assertEquals(View.GONE, home.findViewById<View>(R.id.viewShadow).visibility)
        findRide(home)
        AppRun.waitUntil("free searches dialog") { AppRun.dialog() != null }
        val dialog = AppRun.dialog()!!
        assertTrue(texts(dialog.window!!.decorView).contains("You have 2 free searches left."))
        // Only this confirm button sends the search and opens ride details.
        dialog.findViewById<View>(R.id.tvBtnText).performClick()
        val details = AppRun.next(RideDetailsActivity::class.java)
        val sent = searches().getJSONObject(0)
        // The searchId extra must equal the id of the stored record, which ties the details screen
        // to the search the backend kept.
        assertEquals(sent.getInt("id"), details.intent.getIntExtra("searchId", 0))
        assertEquals(pickup, sent.getString("pickup_location"))
        assertEquals(-33.85678, sent.getDouble("pickup_latitude"), 1e-6)
        assertEquals(drop, details.intent.getStringExtra("dropOff"))
        assertEquals(-33.8832, sent.getDouble("drop_latitude"), 1e-6)
        val fares = details.findViewById<RecyclerView>(R.id.recyclerView)
        // The fare list fills asynchronously, so the test waits for at least one item.
        AppRun.waitUntil("fare list") { (fares.adapter?.itemCount ?: 0) > 0 }
    }

    @Test
    fun noSearchesLeftAndNoCardShowsTheSearchFinishDialogAndSendsNothing() {
        spendSearches(card = false)
        val home = home()
        findRide(home)
        // Ignore leaves no dialog open. Each later tap on find-ride opens a fresh dialog, so every
        // choice is tested on its own dialog.
        AppRun.dialog()!!.findViewById<View>(R.id.tvIgnore).performClick()
        assertNull(AppRun.dialog())
        findRide(home)
        AppRun.dialog()!!.findViewById<View>(R.id.tvShare).performClick()
        // Share starts a chooser that wraps a send intent. Its text must equal the shareMsg that
        // came back at sign-in.
        val chooser = shadowOf(AppRun.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(user.getString("shareMsg"),
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        findRide(home)
        AppRun.dialog()!!.findViewById<View>(R.id.tvRegister).performClick()
        val plans = AppRun.next(BestRidePlanActivity::class.java)
        assertTrue(plans.intent.getBooleanExtra("isPayment", false))
        // Still three searches after three taps, so no choice sent one.
        assertEquals(3, searches().length())
    }

    @Test
    fun aSearchTheServerRefusesLeadsToThePlansScreen() {
        // With a card registered but no searches left, the server refuses the search. The app then
        // goes straight to plans with isFindRideFragment set, and no dialog appears.
        spendSearches(card = true)
        val home = home()
        findRide(home)
        val plans = AppRun.next(BestRidePlanActivity::class.java)
        assertTrue(plans.intent.getBooleanExtra("isFindRideFragment", false))
        assertEquals(3, searches().length())
    }

    @Test
    fun anExpiredMonthlyPlanWithNoSearchesLeftShowsTheRenewPromptOverTheMap() {
        val card = spendSearches(card = true)
        // Payments are accepted for this one call only, then turned off again, so nothing later
        // can renew the plan.
        BackendServer.acceptPayments(true)
        AppRun.call("payment", JSONObject().put("user_id", userId).put("card_id", card).put("subcriptionPlanType", "Monthly"))
        BackendServer.acceptPayments(false)
        // Moves the backend clock 31 days ahead: 31 × 24 × 3600 × 1000 = 2,678,400,000 ms, which
        // is past a monthly term.
        BackendServer.clockAhead(31L * 24 * 3600 * 1000)
        val home = home(pickDrop = false)
        AppRun.waitUntil("renew prompt") { AppRun.dialog() != null }
        val prompt = AppRun.dialog()!!
        assertTrue(texts(prompt.window!!.decorView).contains(AppRun.app.getString(R.string.str_renew_plan_title)))
        // The prompt's background image must hold a bitmap, not a resource placeholder.
        assertTrue(prompt.findViewById<ImageView>(R.id.imgBgBlur).drawable is BitmapDrawable)
        // The recent-address list stays hidden while the prompt covers the map.
        assertEquals(View.GONE, home.findViewById<View>(R.id.recyclerResentAddress).visibility)
        prompt.findViewById<View>(R.id.tvConfirm).performClick()
        val plans = AppRun.next(BestRidePlanActivity::class.java)
        assertTrue(plans.intent.getBooleanExtra("isPayment", false))
    }
}
