package com.app.bestride

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.app.bestride.loginhelper.LoginHelper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.BackendServer
import stubs.server.GoogleServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * The host's part in the tests: the stand-in servers, the clock, the activities the app starts, and a
 * user made on the backend stand-in.
 */
object AppRun {
    val app get() = RuntimeEnvironment.getApplication()

    fun servers() {
        BackendServer.start()
        GoogleServer.start()
        BackendServer.acceptPayments(false)
        BackendServer.clockAhead(0)
        GoogleServer.setStoreVersion(null)
        // A device has an ANDROID_ID (the app sends it as device_token); Robolectric's is null.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    /** Runs the main looper for `ms` of clock time, giving background threads a moment too. */
    fun idle(ms: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(5)
    }

    fun waitUntil(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle(50)
            if (condition()) return
        }
        fail("Timed out waiting for $what")
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()

    /** The next activity the app starts, as the system would start it; other starts are passed over. */
    fun <T : Activity> next(cls: Class<T>, timeoutMs: Long = 15000): T {
        var found: Intent? = null
        waitUntil("${cls.simpleName} to start", timeoutMs) {
            var intent = shadowOf(app).nextStartedActivity
            while (intent != null && intent.component?.className != cls.name) intent = shadowOf(app).nextStartedActivity
            found = intent
            intent != null
        }
        return start(cls, found)
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun texts(view: View): String {
        if (!view.isShown) return ""
        if (view is TextView) return view.text.toString() + "\n"
        if (view is android.view.ViewGroup) return (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        return ""
    }

    /** The map of a map screen (the SupportMapFragment with this id), once it is ready. */
    fun map(activity: FragmentActivity, id: Int): GoogleMap {
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(id) as SupportMapFragment).getMapAsync { map = it }
        waitUntil("the map") { map != null }
        return map!!
    }

    /** A location fix for the map screens (location permission granted). */
    fun location(lat: Double, lng: Double) {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    private var count = 0

    /** A backend call as the app makes it (JSON POST), for setting up what a test starts from. */
    fun call(endpoint: String, body: JSONObject): JSONObject {
        val c = URL(app.getString(R.string.server_url) + endpoint).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        c.setRequestProperty("Authentication", "YOUR_AUTH_KEY")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).reader().readText())
    }

    /** A new user whose mobile is verified; returns email, mobile and password used. */
    fun newUser(): Triple<String, String, String> {
        val n = "${System.nanoTime() % 100000000}${count++}"
        val email = "rider$n@example.com"
        val mobile = "04${n.takeLast(8).padStart(8, '0')}"
        val reg = call("register", JSONObject().put("email", email).put("password", "secret1").put("mobile_number", mobile).put("type", "Email"))
        val otp = reg.getJSONObject("result").getJSONObject("user").getInt("otp")
        call("verifyOtp", JSONObject().put("email", email).put("otp", otp))
        return Triple(email, mobile, "secret1")
    }

    /** Signs a new user in on the backend and keeps the session as the app's sign-in does. */
    fun signedIn(): JSONObject {
        val (_, mobile, password) = newUser()
        val user = call("login", JSONObject().put("email", mobile).put("password", password).put("type", "Mobile"))
            .getJSONObject("result").getJSONObject("user")
        LoginHelper.getInstance().saveLogin(user)
        return user
    }
}
