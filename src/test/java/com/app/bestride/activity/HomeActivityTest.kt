/*
 * Robolectric tests of Home's pickup and drop handling and of ConfirmLocationActivity. setUp
 * starts the servers, signs a user in, puts the device at Circular Quay and saves one recent
 * search to Taronga Zoo, so every Home starts with a reverse-geocoded pickup and one recent row.
 * The tests act as a user would: they type key by key, tap a field's right-hand icon and click
 * rows. They read Home's private fields pickLat, dropLat, pickTitle and the rest by reflection
 * through value(), so those names are part of what is tested. Saved places must be added before
 * home() starts the screen, because Home reads them from the profile it loads.
 */
package com.app.bestride.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.app.bestride.AppRun
import com.app.bestride.AppRun.click
import com.app.bestride.AppRun.texts
import com.app.bestride.R
import com.app.bestride.customclasses.CustomDestination
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.qualario.commonlibrary.permission.PermissionActivity

/** Home's map jobs: the device's place as pickup, place search, confirm on the map, quick picks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeActivityTest {
    // The fix is at Circular Quay; the Google stand-in's places (stubs/server/data/places.json) answer.
    private val quay = "Alfred St, Sydney NSW 2000, Australia"
    private val opera = "Bennelong Point, Sydney NSW 2000, Australia"
    private val zoo = "Bradleys Head Rd, Mosman NSW 2088, Australia"
    /**
     * The signed-in profile; its id goes into every save.
     */
    private lateinit var user: JSONObject

    @Before
    fun setUp() {
        AppRun.servers()
        user = AppRun.signedIn()
        AppRun.location(-33.8615, 151.2108)
        // This is the recent search home() waits for and the row the recent-pick tests click.
        save("addUserSearches", JSONObject().put("pickup_location", quay).put("drop_title", "Taronga Zoo")
            .put("drop_location", zoo).put("drop_latitude", -33.843).put("drop_longitude", 151.2411))
    }

    /**
     * body.put adds user_id to the caller's own object, so callers leave it out.
     */
    private fun save(endpoint: String, body: JSONObject) = AppRun.call(endpoint, body.put("user_id", user.getInt("id")))

    private fun Activity.field(id: Int) = findViewById<EditText>(id)
    /**
     * getDeclaredField finds only fields declared on HomeActivity itself; the value comes back
     * boxed, so == against a Double literal compares values, and an unset point reads 0.0.
     */
    private fun HomeActivity.value(name: String) =
        HomeActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /** Home with its first fix handled: pickup reverse-geocoded, profile and recent search (setUp's) loaded. */
    private fun home(): HomeActivity {
        val home = AppRun.start(HomeActivity::class.java)
        AppRun.waitUntil("the pickup and the recent search") {
            // The pickup fills from the first fix and the recent list from the backend, and the
            // tests need both before they start.
            home.field(R.id.etPickUpLocation).text.isNotEmpty() && home.findViewById<View>(R.id.recyclerResentAddress).isShown
        }
        return home
    }

    /** Keys typed one by one into a focused field. */
    private fun type(field: EditText, text: String) {
        field.requestFocus()
        for (c in text) {
            // One character per append with a 100 ms idle in between, so text watchers see each
            // key separately; for example "Opera" takes five steps and 500 ms.
            field.append(c.toString())
            AppRun.idle(100)
        }
    }

    /** A tap on a field's right-hand icon (clear or swap). */
    private fun tapIcon(field: EditText) {
        val t = SystemClock.uptimeMillis()
        // The touch lands one pixel inside the field's right coordinate and 5 px down, where the
        // compound icon is expected.
        val x = field.right.toFloat() - 1
        // A DOWN and an UP at the same time and place make a tap with no movement.
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5f, 0))
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5f, 0))
        AppRun.idle()
    }

    private fun row(list: RecyclerView, text: String): View {
        var found: View? = null
        AppRun.waitUntil("a row '$text'") {
            // Rebuilt on each poll because rows are bound as answers arrive; only attached
            // children are searched, so the text must be in a visible row.
            found = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).contains(text) }
            found != null
        }
        return found!!
    }

    @Test
    fun homeFindsTheDeviceAndFillsThePickup() {
        save("addUserAddress", JSONObject().put("type", "Home").put("address", opera).put("latitude", -33.85678).put("longitude", 151.2153))
        // Started from Splash so Home is reached by the app's own launch path.
        AppRun.start(SplashActivity::class.java)
        val home = AppRun.next(HomeActivity::class.java)
        AppRun.waitUntil("the pickup") { home.field(R.id.etPickUpLocation).text.isNotEmpty() }
        assertEquals(quay, home.field(R.id.etPickUpLocation).text.toString())
        assertEquals(quay, home.findViewById<CustomDestination>(R.id.customCurrentLocation).tvDetail.text.toString())
        // Doubles are compared with a tolerance of 1e-9.
        assertEquals(-33.8615, home.value("pickLat") as Double, 1e-9)
        assertEquals("Circular Quay", home.value("pickTitle"))
        val map = AppRun.map(home, R.id.map)
        assertEquals(LatLng(-33.8615, 151.2108), map.markers.single().position)
        assertEquals(LatLng(-33.8615, 151.2108), map.cameraPosition.target)
        // Home's first fix puts the only marker and the camera at the device, at zoom 16.
        assertEquals(16f, map.cameraPosition.zoom)
        // The Home row comes from the profile the screen loads (saved after the sign-in), then the recent searches.
        AppRun.waitUntil("the profile") { home.findViewById<CustomDestination>(R.id.customHome).tvDetail.text.toString() == opera }
        row(home.findViewById(R.id.recyclerResentAddress), "Taronga Zoo")
    }

    @Test
    fun placeSearchByTextSetsThePoints() {
        val home = home()
        // Opens the search mode in which the drop field takes typed queries.
        home.click(R.id.llWhereToGo)
        type(home.field(R.id.etDropOffLocation), "Opera")
        val list = home.findViewById<RecyclerView>(R.id.recyclerSearch)
        row(list, "Sydney Opera House").findViewById<View>(R.id.rlData).performClick()
        // 0.0 means no drop point yet; the wait ends once the chosen place's coordinates arrive.
        AppRun.waitUntil("the drop point") { home.value("dropLat") != 0.0 }
        // The field shows the place name and its address joined by ", ".
        assertEquals("Sydney Opera House, $opera", home.field(R.id.etDropOffLocation).text.toString())
        assertEquals(-33.85678, home.value("dropLat") as Double, 1e-9)
        assertEquals(151.2153, home.value("dropLong") as Double, 1e-9)
        assertEquals("Sydney Opera House", home.value("dropTitle"))
        // The shade over Find ride is gone once both points are set.
        assertEquals(View.GONE, home.findViewById<View>(R.id.viewShadow).visibility)
        // The pickup field: cleared by its icon, then searched the same way.
        val pickUp = home.field(R.id.etPickUpLocation)
        pickUp.requestFocus()
        // With the pickup focused, its own icon clears it; on an unfocused field the icon swaps
        // instead, as the swap steps in the recent-picks test show.
        tapIcon(pickUp)
        type(pickUp, "Central")
        row(list, "Central Station").findViewById<View>(R.id.rlData).performClick()
        AppRun.waitUntil("the pickup point") { home.value("pickLat") == -33.8832 }
        assertEquals(151.207, home.value("pickLong") as Double, 1e-9)
        assertEquals(View.GONE, home.findViewById<View>(R.id.viewShadow).visibility)
    }

    @Test
    fun confirmOnTheMapFillsBothPoints() {
        val home = home()
        home.click(R.id.llWhereToGo)
        home.click(R.id.llCustomConfirmLocation)
        // Robolectric records the request without starting the screen, so the test starts
        // ConfirmLocationActivity itself with the same intent.
        val asked = shadowOf(home).nextStartedActivityForResult
        val confirm = AppRun.start(ConfirmLocationActivity::class.java, asked.intent)
        val map = AppRun.map(confirm, R.id.map)
        // The camera goes to the fix; its centre is reverse-geocoded into the drop field.
        AppRun.waitUntil("the drop text") { confirm.field(R.id.etDropOffLocation).text.toString() == quay }
        // Moving the camera to the Opera House refills the drop field from the new centre.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-33.8568, 151.2152), 16f))
        AppRun.waitUntil("the moved drop") { confirm.field(R.id.etDropOffLocation).text.toString() == opera }
        // With the pickup focused, the next camera move fills the pickup instead.
        confirm.field(R.id.etPickUpLocation).requestFocus()
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-33.8731, 151.2067), 16f))
        val hall = "483 George St, Sydney NSW 2000, Australia"
        AppRun.waitUntil("the moved pickup") { confirm.field(R.id.etPickUpLocation).text.toString() == hall }
        confirm.click(R.id.llCustom)
        assertTrue(confirm.isFinishing)
        // The confirm screen's result code and data are handed to Home by hand, because
        // Robolectric does not deliver them.
        shadowOf(home).receiveResult(asked.intent, shadowOf(confirm).resultCode, shadowOf(confirm).resultIntent)
        // Home geocodes the pickup at once and the drop 500 ms later; the clock passes 500 ms before
        // the first answer comes, and each answer still fills the field it was asked for.
        AppRun.idle(600)
        AppRun.waitUntil("both points") { home.value("dropLat") == -33.85678 && home.value("pickLat") == -33.8732 }
        // The camera rested at -33.8731, but Home holds -33.8732, because Home takes the pickup
        // point from geocoding the returned text rather than from the camera centre.
        assertEquals(-33.8732, home.value("pickLat") as Double, 1e-9)
        assertEquals(hall, home.field(R.id.etPickUpLocation).text.toString())
        assertEquals(opera, home.field(R.id.etDropOffLocation).text.toString())
        assertEquals(View.GONE, home.findViewById<View>(R.id.viewShadow).visibility)
    }

    @Test
    fun confirmOnTheMapRecentresOnTheDeviceOnceItHasAFix() {
        val manager = AppRun.app.getSystemService(LocationManager::class.java)
        // No last known fix, so the screen starts with nothing to centre on.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        val confirm = AppRun.start(ConfirmLocationActivity::class.java,
            Intent(AppRun.app, ConfirmLocationActivity::class.java).putExtra("pickUp", quay).putExtra("dropOff", ""))
        val map = AppRun.map(confirm, R.id.map)
        confirm.click(R.id.ivGps) // no fix yet: nothing to centre on
        // simulateLocation delivers the fix to listeners; time is set to now so the fix is
        // current.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -33.8568; longitude = 151.2152; time = System.currentTimeMillis()
        })
        AppRun.idle()
        confirm.click(R.id.ivGps)
        // Recentring uses zoom 12, unlike Home's first fix at 16.
        AppRun.waitUntil("recentred") { map.cameraPosition.zoom == 12f }
        assertEquals(LatLng(-33.8568, 151.2152), map.cameraPosition.target)
    }

    /** Home with saved Home (Bondi) and Work (ICC) addresses. */
    private fun homeWithSavedPlaces(): HomeActivity {
        // Added before home() so the profile Home loads carries both places.
        save("addUserAddress", JSONObject().put("type", "Home").put("address", "Queen Elizabeth Dr, Bondi Beach NSW 2026, Australia")
            .put("latitude", -33.8908).put("longitude", 151.2743))
        save("addUserAddress", JSONObject().put("type", "Work").put("address", "14 Darling Dr, Sydney NSW 2000, Australia")
            .put("latitude", -33.8745).put("longitude", 151.1988))
        return home()
    }

    @Test
    fun recentHomeAndWorkPicksSwapAndClear() {
        val home = homeWithSavedPlaces()
        val drop = home.field(R.id.etDropOffLocation)
        val pickUp = home.field(R.id.etPickUpLocation)
        // The recent row sets the drop from the stored search, including its latitude.
        row(home.findViewById(R.id.recyclerResentAddress), "Taronga Zoo").findViewById<View>(R.id.llItem).performClick()
        assertEquals(zoo, drop.text.toString())
        assertEquals(-33.843, home.value("dropLat") as Double, 1e-9)
        // Home and Work each replace the drop, so the last pick wins.
        home.click(R.id.llCustomHome)
        assertEquals("Queen Elizabeth Dr, Bondi Beach NSW 2026, Australia", drop.text.toString())
        assertEquals(151.2743, home.value("dropLong") as Double, 1e-9)
        home.click(R.id.llCustomWork)
        assertEquals("14 Darling Dr, Sydney NSW 2000, Australia", drop.text.toString())
        assertEquals(View.GONE, home.findViewById<View>(R.id.viewShadow).visibility)
        // Swap (the pickup's icon while the drop has focus): texts and points change places.
        tapIcon(pickUp)
        assertEquals("14 Darling Dr, Sydney NSW 2000, Australia", pickUp.text.toString())
        assertEquals(quay, drop.text.toString())
        // The points travel with the texts: pickLat takes Work's -33.8745 and dropLat the device's
        // -33.8615.
        assertEquals(-33.8745, home.value("pickLat") as Double, 1e-9)
        assertEquals(-33.8615, home.value("dropLat") as Double, 1e-9)
        // And back (the drop's icon while the pickup has focus).
        pickUp.requestFocus()
        tapIcon(drop)
        assertEquals(quay, pickUp.text.toString())
        // The title travels with its point, so the pickup is Circular Quay again after swapping
        // back.
        assertEquals("Circular Quay", home.value("pickTitle"))
        assertEquals(-33.8615, home.value("pickLat") as Double, 1e-9)
        assertEquals(151.1988, home.value("dropLong") as Double, 1e-9)
        // Clear (the drop's icon): its text and point go, and Find ride is shaded again.
        drop.requestFocus()
        tapIcon(drop)
        assertEquals("", drop.text.toString())
        // 0.0 is the unset point.
        assertEquals(0.0, home.value("dropLat"))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.viewShadow).visibility)
    }

    @Test
    fun suggestionsShowEachRecentSearchOnce() {
        val home = home()
        home.click(R.id.llWhereToGo)
        // Focus moves from pickup to drop and back to pickup; the suggestions must still hold
        // setUp's single recent search once, not once per focus.
        for (id in listOf(R.id.etPickUpLocation, R.id.etDropOffLocation, R.id.etPickUpLocation)) home.field(id).requestFocus()
        assertEquals(1, home.findViewById<RecyclerView>(R.id.recyclerSearch).adapter!!.itemCount)
    }

    @Test
    fun retypingThePickupKeepsTheDropPoint() {
        val home = homeWithSavedPlaces()
        val pickUp = home.field(R.id.etPickUpLocation)
        home.click(R.id.llCustomWork)
        tapIcon(pickUp) // swap: the device's place becomes the drop point
        pickUp.requestFocus()
        tapIcon(pickUp) // clear
        type(pickUp, "Ce")
        // After the swap, the clear and the retyping, the drop keeps the device's point and title,
        // while the pickup point is back to 0.0.
        assertEquals(-33.8615, home.value("dropLat") as Double, 1e-9)
        assertEquals("Circular Quay", home.value("dropTitle"))
        assertEquals(0.0, home.value("pickLat"))
    }

    @Test
    fun homeAsksAgainUntilPermissionAndLocationAreOn() {
        // Both location permissions are denied and GPS is off, so each of Home's checks fails in
        // turn.
        shadowOf(AppRun.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = AppRun.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val home = AppRun.start(HomeActivity::class.java)
        val asking = AppRun.next(PermissionActivity::class.java)
        // The request is answered as denied directly on PermissionActivity, after which Home shows
        // its location alert.
        asking.onRequestPermissionsResult(4321, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        AppRun.idle()
        val alert = home.getString(R.string.str_location_alert_message)
        assertTrue(texts(AppRun.dialog()!!.window!!.decorView).contains(alert))
        // Granted now, but location is off: the settings prompt opens; declined, the alert again.
        AppRun.location(-33.8615, 151.2108)
        // button1 is the alert's positive button, which asks again.
        AppRun.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
        AppRun.idle()
        val prompt = shadowOf(home).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, prompt.intent.action)
        // Settings returns cancelled with location still off, which brings the same alert back.
        shadowOf(home).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null)
        AppRun.idle()
        assertTrue(texts(AppRun.dialog()!!.window!!.decorView).contains(alert))
        // With GPS on, the next tap gets past both checks and the pickup fills from the fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        AppRun.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
        AppRun.waitUntil("the pickup") { home.field(R.id.etPickUpLocation).text.toString() == quay }
    }
}
