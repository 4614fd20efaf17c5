/*
 * Shows a ride summary built from Intent extras and hands the user off to the chosen provider's
 * app. onCreate copies the extras into fields, picks the icon and button label by provider string,
 * fills the text views, then configures Amplify with auth and analytics plugins. A click on
 * llCustom goes through openProviderApp to one of four open methods. Each one launches the
 * installed app or its store page, ignores any failure, then records an analytics event. openUber
 * reads the fields that onCreate set, so it depends on onCreate having run first.
 */
package com.app.bestride.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import com.amplifyframework.AmplifyException
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.analytics.pinpoint.AWSPinpointAnalyticsPlugin
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.app.bestride.ParentActivity
import com.app.bestride.R
import kotlinx.android.synthetic.main.activity_trip_summery.*

class TripSummeryActivity : ParentActivity(), View.OnClickListener {

    // These fields hold the extras copied in onCreate. The click handlers read them later, which
    // avoids going back to the Intent.
    var provider = ""
    var carType = ""
    var category = ""
    var passenger = ""
    var pickup = ""
    var pickupLat = 0.0
    var pickupLong = 0.0
    var drop = ""
    var dropLat = 0.0
    var dropLong = 0.0
    var fare = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_summery)

        // If the caller left out any string extra, the !! throws and the activity crashes. The
        // coordinate extras fall back to 0.0 instead.
        provider = intent.getStringExtra("provider")!!
        carType = intent.getStringExtra("carType")!!
        category = intent.getStringExtra("category")!!
        passenger = intent.getStringExtra("passenger")!!
        pickup = intent.getStringExtra("pickup")!!
        pickupLat = intent.getDoubleExtra("pickupLat", 0.0)
        pickupLong = intent.getDoubleExtra("pickupLong", 0.0)
        drop = intent.getStringExtra("drop")!!
        dropLat = intent.getDoubleExtra("dropLat", 0.0)
        dropLong = intent.getDoubleExtra("dropLong", 0.0)
        fare = intent.getStringExtra("fare")!!


        // The match is exact and case-sensitive. An unmatched provider keeps the layout's default
        // icon and label, but tvRideType below still shows the raw value.
        if (provider == "Ola") {
            ivProfile.setImageResource(R.drawable.ic_ola)
            customBtnBookOla.tvLable.text = "Continue to Book in Ola"
        } else if (provider == "Uber") {
            ivProfile.setImageResource(R.drawable.ic_uber)
            customBtnBookOla.tvLable.text = "Continue to Book in Uber"

        } else if (provider == "Didi") {
            ivProfile.setImageResource(R.drawable.ic_didi_icon)
            customBtnBookOla.tvLable.text = "Continue to Book in Didi"
        }
        else if (provider == "GoCatch") {
        ivProfile.setImageResource(R.drawable.ic_go)
        customBtnBookOla.tvLable.text = "Continue to Book in Go Catch"
    }
        tvRideType.text = provider
        tvCarType.text = carType
        tvPassenger.text = passenger
        tvPickUp.text = pickup
        tvDropOff.text = drop
        tvPrice.text = fare


        // Any AmplifyException is only logged, so the summary still shows when analytics setup
        // fails.
        try {
            Amplify.addPlugin(AWSCognitoAuthPlugin())
            Amplify.addPlugin(AWSPinpointAnalyticsPlugin(application))
            Amplify.configure(applicationContext)

            Log.i("MyAmplifyApp", "Initialized Amplify")
        } catch (error: AmplifyException) {
            Log.e("MyAmplifyApp", "Could not initialize Amplify", error)
        }
    }

    // Builds a RideSelection event tagged with channel and appName. The Fare property is always 0
    // here, not the fare field. Each open method calls this after its launch attempt.
    private fun sendEvent(appName: String) {

        val analyticsEvent = AnalyticsEvent.builder()
            .name("RideSelection")
            .addProperty("Channel", "Android")
            .addProperty("AppName", appName)
            .addProperty("Fare", 0)
            .build()
        Amplify.Analytics.recordEvent(analyticsEvent)

    }

    // The !! assumes the view is never null. Ids other than ivClose and llCustom are ignored.
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.ivClose -> {
                onBackPressed()
            }
            R.id.llCustom -> {
                openProviderApp()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    // Uses the same exact string match as onCreate. An unmatched provider opens nothing and
    // records no event.
    private fun openProviderApp() {
        if (provider == "Ola") {
            openOla()
        } else if (provider == "Uber") {
            openUber()
        } else if (provider == "Didi") {
            openDidi()
        }
        else if (provider == "GoCatch") {
        openGoCatch()
    }

    }

    // Launches the app when the package resolves and otherwise opens its store page through a
    // market URI. Any exception is swallowed, for example when no app handles that URI, and
    // sendEvent runs either way.
    private fun openGoCatch() {
        try {
            val launchIntent = packageManager.getLaunchIntentForPackage("com.gocatchapp.goCatch")
            if (launchIntent != null) {
                startActivity(launchIntent)
            } else {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "com.gocatchapp.goCatch")
                )
                startActivity(intent)
            }
        } catch (e: Exception) {
        }
        sendEvent("GOCATCH")
    }

    // Follows the same launch-or-store flow as openGoCatch for a different package.
    private fun openDidi() {
        try {
            val launchIntent = packageManager.getLaunchIntentForPackage("com.didiglobal.passenger")
            if (launchIntent != null) {
                startActivity(launchIntent)
            } else {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "com.didiglobal.passenger")
                )
                startActivity(intent)
            }
        } catch (e: Exception) {
        }
        sendEvent("DIDI")
    }

    // Uses the same flow with the null check inverted, so the store branch comes first.
    private fun openOla() {
        try {
            val launchIntent = packageManager.getLaunchIntentForPackage("com.olacabs.customer")
            if (launchIntent == null) {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "com.olacabs.customer")
                )
                startActivity(intent)
            } else {
                startActivity(launchIntent)
            }
        } catch (e: Exception) {
        }
        sendEvent("OLA")

    }

    // Unlike the other providers, an installed app is not launched directly. A web link with
    // prefilled trip details is opened instead.
    private fun openUber() {
        try {
            val launchIntent = packageManager.getLaunchIntentForPackage("com.ubercab")
            if (launchIntent == null) {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "com.ubercab")
                )
                startActivity(intent)
            } else {
                // Uber universal link with pickup and drop-off prefilled
                val uri = Uri.parse(
                    "https://m.uber.com/ul/?action=setPickup&client_id=YOUR_UBER_CLIENT_ID&product_id=" + category + "&pickup=" + Uri.encode(pickup) + "&pickup[latitude]=" + pickupLat + "&pickup[longitude]=" + pickupLong + "&dropoff[formatted_address]=" + Uri.encode(drop) + "&dropoff[latitude]=" + dropLat + "&dropoff[longitude]=" + dropLong
                )
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        } catch (e: Exception) {
        }
        sendEvent("UBER")

    }
}
