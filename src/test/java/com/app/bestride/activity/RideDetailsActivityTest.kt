/*
 * Robolectric tests that open ride details for a pickup and drop-off and check that what the
 * screen shows matches what the backend holds and prices. setUp signs a user in and records one
 * search; open() starts the activity with the same extras Home sends, and fareList waits until the
 * adapter has rows. search() reads the first history entry back from the backend, and priced()
 * asks the backend to price that entry's stored distance and time. The tests then compare map
 * markers, the polyline, fare rows, the filter results and booking intents against those backend
 * answers. The filter helper drives FilterActivity's sheet and hands its result back by hand.
 */
package com.app.bestride.activity

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.CacheDispatcher
import com.android.volley.NetworkDispatcher
import com.app.bestride.AppRun
import com.app.bestride.R
import com.app.bestride.customclasses.CustomButton
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowLog
import java.net.URL
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RideDetailsActivityTest {
    /**
     * These exact strings go into both the search and the intent extras, and the Uber link test
     * expects them back unchanged in the query.
     */
    private val pickup = "Bennelong Point, Sydney NSW 2000, Australia"
    private val drop = "Eddy Ave, Haymarket NSW 2000, Australia"
    private var userId = 0
    /**
     * Set in setUp, but a test may overwrite it before calling open(), which reads it when it
     * builds the intent.
     */
    private var searchId = 0

    @Before
    fun setUp() {
        // Runs first, because signedIn and call both talk to the servers this starts.
        AppRun.servers()
        userId = AppRun.signedIn().getInt("id")
        // The new search's id comes from result.searchId and becomes the intent extra that ties
        // the screen to this search.
        searchId = AppRun.call("addUserSearches", JSONObject().put("user_id", userId).put("pickup_location", pickup)
            .put("drop_location", drop)).getJSONObject("result").getInt("searchId")
    }

    /** Ride details for the search, opened as Home opens them after a search. */
    private fun open(): RideDetailsActivity = AppRun.start(RideDetailsActivity::class.java,
        Intent(AppRun.app, RideDetailsActivity::class.java).putExtra("pickUp", pickup).putExtra("dropOff", drop)
            .putExtra("searchId", searchId))

    /**
     * An adapter that is still null counts as zero items, so the wait lasts until a fare response
     * has filled the list.
     */
    private fun fareList(activity: RideDetailsActivity): RecyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView)
        .also { list -> AppRun.waitUntil("fare list") { (list.adapter?.itemCount ?: 0) > 0 } }

    /** The search as the backend now holds it. */
    private fun search(): JSONObject = AppRun.call("getUserAllHistory", JSONObject().put("user_id", userId))
        .getJSONObject("result").getJSONObject("history").getJSONArray("tripsHistory").getJSONObject(0)

    /** The fares the backend prices for the search's route, in its order. */
    private fun priced(): JSONArray = AppRun.call("getFareDetailsV2", JSONObject().put("user_id", userId)
        .put("search_id", searchId).put("distance", search().getInt("distance")).put("time", search().getInt("time")))
        .getJSONObject("result").getJSONArray("fares")

    /**
     * Reads only children that are laid out now, not every adapter item, so off-screen fares are
     * left out of the list.
     */
    private fun carTypes(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvRideType).text.toString() }

    @Test
    fun routeIsDrawnItsLengthPricesTheFaresAndItsImageIsUploaded() {
        // A fix is set before opening, so the screen has a current position to start from.
        AppRun.location(-33.8610, 151.2100)
        // Counts live Volley dispatcher threads by type; one default RequestQueue starts four
        // network dispatchers and one cache dispatcher.
        val volleyThreads = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher || it is CacheDispatcher } }
        val threadsBefore = volleyThreads()
        val details = open()
        val list = fareList(details)
        // The geocode, directions and backend requests share the app's one request queue.
        assertTrue(volleyThreads() - threadsBefore <= 5)
        val map = AppRun.map(details, R.id.googleMap)
        // The first marker is taken as the pickup and the last as the drop-off.
        val from = map.markers.first().position
        val to = map.markers.last().position
        assertEquals(-33.85678, from.latitude, 1e-6)
        assertEquals(-33.8832, to.latitude, 1e-6)
        val line = map.polylines.single().points
        // More than two points means a decoded path was drawn, not a straight segment between the
        // markers.
        assertTrue(line.size > 2)
        assertEquals(from.latitude, line.first().latitude, 1e-5)
        assertEquals(to.longitude, line.last().longitude, 1e-5)
        // The directions stand-in's leg between the two points is what the fare request carried.
        val leg = JSONObject(URL(AppRun.app.getString(R.string.google_api_url) + "/maps/api/directions/json?origin=" +
            "${from.latitude},${from.longitude}&destination=${to.latitude},${to.longitude}").readText())
            .getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0)
        // Directions legs give distance in metres and duration in seconds; the search must have
        // stored those same integers.
        assertEquals(leg.getJSONObject("distance").getInt("value"), search().getInt("distance"))
        assertEquals(leg.getJSONObject("duration").getInt("value"), search().getInt("time"))
        val fares = priced()
        // The screen must list every priced fare, in the same order the backend returns them.
        assertEquals(fares.length(), list.adapter!!.itemCount)
        assertEquals(fares.getJSONObject(0).getString("carType"), carTypes(list)[0])
        assertTrue(AppRun.texts(list).contains(fares.getJSONObject(0).getString("showPrice")))
        // 3 s after the route is drawn, the map's top strip (width x width/3) is the search's route image.
        AppRun.waitUntil("route image") { search().getString("route_image").isNotEmpty() }
        val image = ImageIO.read(URL(search().getString("route_image")))
        // At xhdpi, 360dp is 720 px wide, and a third of that is 240 px high.
        assertEquals(720, image.width)
        assertEquals(240, image.height)
    }

    @Test
    fun withoutALastFixTheRouteWaitsForTheFirstFix() {
        // Permissions are granted but no fix is set, so the activity has no last known location.
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val details = open()
        AppRun.idle(1000)
        // After a second with no fix, nothing has been placed on the map.
        assertTrue(AppRun.map(details, R.id.googleMap).markers.isEmpty())
        details.findViewById<View>(R.id.ivGps).performClick() // nothing to frame yet
        val manager = AppRun.app.getSystemService(LocationManager::class.java)
        // A timestamped GPS fix sent through the shadow LocationManager is the first fix the
        // activity receives.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -33.8610; longitude = 151.2100; time = System.currentTimeMillis()
        })
        // Fares appearing shows that the route request ran once the fix arrived.
        fareList(details)
        assertEquals(1, AppRun.map(details, R.id.googleMap).polylines.size)
    }

    @Test
    fun aFareRequestTheBackendRefusesShowsNoFares() {
        // An id the backend does not hold, set before open() puts it into the intent, so the fare
        // request is refused.
        searchId = 999999
        AppRun.location(-33.8610, 151.2100)
        val details = open()
        AppRun.waitUntil("no-fares notice") { details.findViewById<View>(R.id.llNoData).visibility == View.VISIBLE }
        // The empty list is hidden, not just left with no rows.
        assertEquals(View.GONE, details.findViewById<View>(R.id.recyclerView).visibility)
    }

    /** Opens the filter from ride details, taps the named chips of each group and applies. */
    private fun filter(details: RideDetailsActivity, vararg chips: Pair<Int, String>) {
        details.findViewById<View>(R.id.ivFilter).performClick()
        // The filter opens as a new activity, which shows its choices in a dialog sheet.
        val filter = AppRun.next(FilterActivity::class.java)
        val sheet = AppRun.dialog()!!
        // Each pair names a chip group's RecyclerView id and the label to tap; first() throws if
        // no attached chip has that label.
        for ((group, name) in chips) {
            val list = sheet.findViewById<RecyclerView>(group)
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv) }
                .first { it.text.toString() == name }.performClick()
        }
        sheet.findViewById<CustomButton>(R.id.customBtnApply).llCustom.performClick()
        assertTrue(filter.isFinishing)
        // Robolectric does not pass the result back on its own, so the filter's result code and
        // intent are handed to details here.
        shadowOf(details).receiveResult(filter.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        // Idling lets the list redraw with the filtered fares before callers read it.
        AppRun.idle()
    }

    @Test
    fun choosingAProviderLeavesOnlyItsFares() {
        AppRun.location(-33.8610, 151.2100)
        val details = open()
        val list = fareList(details)
        // Snapshots every fare before filtering so the expected subset can be worked out locally.
        val fares = priced().let { all -> (0 until all.length()).map { all.getJSONObject(it) } }
        filter(details, R.id.recyclerProvider to "Ola")
        // The remaining rows must be exactly Ola's car types, in backend order.
        assertEquals(fares.filter { it.getString("provider") == "Ola" }.map { it.getString("carType") }, carTypes(list))
        // The choice made goes back into the filter; adding six seats keeps the fares matching both.
        filter(details, R.id.recyclerSeating to "6")
        // The second filter keeps Ola and adds six seats, so only the fare matching both choices,
        // Ola XL, is left.
        assertEquals(listOf("Ola XL"), carTypes(list))
    }

    @Test
    fun bookingOpensTheProviderStorePageOrItsInstalledApp() {
        // Registering a launcher activity for com.ubercab makes the package manager report Uber as
        // installed; Ola gets no entry.
        val uber = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.ubercab"; name = "com.ubercab.Main" } }
        shadowOf(AppRun.app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.ubercab"), uber)
        AppRun.location(-33.8610, 151.2100)
        val details = open()
        val list = fareList(details)
        val fares = priced()
        val map = AppRun.map(details, R.id.googleMap)
        // Books the first fare of the given provider and returns the intent the summary screen
        // started.
        fun book(provider: String): Intent {
            val at = (0 until fares.length()).first { fares.getJSONObject(it).getString("provider") == provider }
            list.scrollToPosition(at)
            // Scrolling and idling make sure a view holder exists at that position before it is
            // clicked.
            AppRun.idle()
            list.findViewHolderForAdapterPosition(at)!!.itemView.performClick()
            val summary = AppRun.next(TripSummeryActivity::class.java)
            // The summary must show the same price the backend gave for that fare.
            assertTrue(AppRun.texts(summary.window.decorView).contains(fares.getJSONObject(at).getString("showPrice")))
            summary.findViewById<CustomButton>(R.id.customBtnBookOla).llCustom.performClick()
            AppRun.idle()
            // The summary stays open after booking, so the back stack still holds it.
            assertFalse(summary.isFinishing)
            return shadowOf(AppRun.app).nextStartedActivity
        }
        // Ola is not installed: its store page opens; the analytics were configured from amplifyconfiguration.
        assertEquals(Uri.parse("market://details?id=com.olacabs.customer"), book("Ola").data)
        assertEquals("Initialized Amplify", ShadowLog.getLogsForTag("MyAmplifyApp").first().msg)
        // Uber is installed: its link carries the category, both addresses and the markers' coordinates.
        val link = book("Uber").data!!
        assertEquals("m.uber.com", link.host)
        // Splits the raw query on the first '=' only and decodes the values; the keys are used as
        // they appear.
        val query = link.encodedQuery!!.split("&").map { it.split("=", limit = 2) }.associate { it[0] to Uri.decode(it[1]) }
        assertEquals("uberx", query["product_id"])
        assertEquals(pickup, query["pickup"])
        assertEquals(drop, query["dropoff[formatted_address]"])
        // Tight tolerances require the link to carry the marker coordinates essentially unchanged.
        assertEquals(map.markers.first().position.latitude, query["pickup[latitude]"]!!.toDouble(), 1e-9)
        assertEquals(map.markers.last().position.longitude, query["dropoff[longitude]"]!!.toDouble(), 1e-9)
    }
}
