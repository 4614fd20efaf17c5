/*
 * Lets the user confirm pickup and drop-off addresses by panning a map: each time the camera
 * settles, its centre is reverse-geocoded and the address goes into whichever field last gained
 * focus (focusType 1 for pickup, anything else for drop-off). The map loads asynchronously. Once
 * it is ready, location permission is checked and the last known fix centres the map; if there is
 * no such fix, a settings check and a high-accuracy update stream are started instead. Automatic
 * centring happens at most once per instance, guarded by isCalled. The fields cannot be typed
 * into; their right-hand icon either clears the field or copies its text into the other one, and
 * tapping llCustom returns both trimmed texts as a RESULT_OK result.
 */
package com.app.bestride.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.app.bestride.ApplicationLoader
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import kotlinx.android.synthetic.main.activity_confirm_location.*

import org.qualario.commonlibrary.permission.PermissionCheck
import org.qualario.commonlibrary.permission.PermissionResultHandler
import org.qualario.commonlibrary.utils.ActivityNav
import org.json.JSONObject

/**
 * Acts as its own click listener, map-ready callback and camera-idle listener; the idle listener
 * is only registered once onMapReady has stored the map.
 */
class ConfirmLocationActivity : ParentActivity(), View.OnClickListener, OnMapReadyCallback,
    GoogleMap.OnCameraIdleListener {
    /**
     * Created in setMapInIt and created again in locationInIt; it serves the last-fix query, the
     * update requests and their removal.
     */
    internal var mFusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Latest known fix. It is set from lastLocation, from each update callback, or from saved
     * state, and is read by the ivGps click and by updateLocationUI.
     */
    var mCurrentLocation: Location? = null
    /**
     * Makes sure the settings-resolution dialog is launched at most once per instance; nothing
     * here resets it.
     */
    var isShowPermission = false
    internal var mMap: GoogleMap? = null
    /**
     * Set when the last-known fix is drawn; location updates do not move it.
     */
    internal var marker: Marker? = null
    /**
     * Fires after every pan or zoom settles, including the programmatic animations, so each
     * automatic centring also sends a geocode request. mMap is non-null here because this listener
     * is only attached inside onMapReady.
     */
    override fun onCameraIdle() {
        Log.e("onCameraIdle", mMap!!.cameraPosition.target.toString())
        getAddressFromLatlng(mMap!!.cameraPosition.target)
    }

    /**
     * restoreValuesFromBundle runs before the map exists. If a saved location is restored,
     * updateLocationUI sets isCalled while mMap is still null, so later calls to it never move the
     * camera.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_location)
        restoreValuesFromBundle(savedInstanceState)
        // Prefills from the "pickUp" and "dropOff" extras; a missing extra gives null, which
        // setText shows as an empty field.
        etPickUpLocation.setText(intent.getStringExtra("pickUp"))
        etDropOffLocation.setText(intent.getStringExtra("dropOff"))
        etPickUpLocation.onFocusChangeListener = focusChangePickUp
        etPickUpLocation.setOnTouchListener(onTouchPickUp)
        etDropOffLocation.onFocusChangeListener = focusChangeDropOff
        etDropOffLocation.setOnTouchListener(onTouchDropOff)
        etDropOffLocation.addTextChangedListener(textChangeDrop)
        // With their key listeners removed, both fields can still be focused and touched, but the
        // keyboard cannot change their text; only geocoding, the icon actions and setText calls
        // do.
        etDropOffLocation.keyListener = null
        etPickUpLocation.keyListener = null
        // Requesting focus can trigger focusChangeDropOff, which also sets 2; the explicit
        // assignment keeps drop-off as the geocode target either way.
        etDropOffLocation.requestFocus()
        focusType = 2
        setMapInIt()
        // In home/work mode the pickup row is hidden, so only the drop-off field is shown and
        // filled.
        if (intent.getBooleanExtra("isHomeOrWork", false)) {
            rlPickUp.visibility = View.GONE
        } else {
            rlPickUp.visibility = View.VISIBLE
        }
    }

    /**
     * The shadow is shown only when drop-off is empty and the pickup row is hidden. For example,
     * home/work mode with empty text makes it visible, and any text hides it.
     */
    private val textChangeDrop = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (s!!.isEmpty()) {
                if (rlPickUp.visibility == View.VISIBLE) {
                    viewShadow.visibility = View.GONE
                } else {
                    viewShadow.visibility = View.VISIBLE

                }
            } else {
                viewShadow.visibility = View.GONE

            }


        }

        override fun beforeTextChanged(
            p0: CharSequence?,
            p1: Int,
            p2: Int,
            p3: Int
        ) {
        }

        override fun onTextChanged(
            p0: CharSequence?,
            p1: Int,
            p2: Int,
            p3: Int
        ) {
        }

    }


    override fun onClick(v: View) {

        when (v.id) {
            R.id.llCustom -> {
                // This local shadows the Activity's own intent and carries only the two trimmed
                // addresses back to the caller.
                var intent = Intent()
                intent.putExtra("pickUp", etPickUpLocation.text.toString().trim())
                intent.putExtra("dropOff", etDropOffLocation.text.toString().trim())
                setResult(Activity.RESULT_OK, intent)
                // The result must be set before onBackPressed, because the override below ends the
                // activity through ActivityNav.
                onBackPressed()

            }
            // Without a map or a location fix yet there is nothing to centre on.
            R.id.ivGps -> if (mMap != null && mCurrentLocation != null) {
                // Zoom 12 here, while automatic centring uses 16.
                mMap!!.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            mCurrentLocation!!.latitude,
                            mCurrentLocation!!.longitude
                        ), 12f
                    )
                )
            }
            R.id.ivBack -> {
                onBackPressed()
            }
        }
    }

    /**
     * Each key is optional and matches a key written in onSaveInstanceState; absent keys leave the
     * field defaults in place.
     */
    private fun restoreValuesFromBundle(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("is_requesting_updates")) {
                mRequestingLocationUpdates =
                    savedInstanceState.getBoolean("is_requesting_updates")
            }
            if (savedInstanceState.containsKey("last_known_location")) {
                mCurrentLocation = savedInstanceState.getParcelable("last_known_location")
            }
            if (savedInstanceState.containsKey("last_updated_on")) {
                mLastUpdateTime = savedInstanceState.getString("last_updated_on")
            }
        }
        updateLocationUI()
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        // Safe to unwrap, since this flag is only ever assigned false or true.
        outState.putBoolean("is_requesting_updates", mRequestingLocationUpdates!!)
        outState.putParcelable("last_known_location", mCurrentLocation)
        outState.putString("last_updated_on", mLastUpdateTime)
    }

    /**
     * getMapAsync reports back later through onMapReady. The fused client is created right away so
     * that it already exists when permission is granted.
     */
    private fun setMapInIt() {
        // The cast requires the R.id.map fragment in the layout to be a SupportMapFragment.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }


    /**
     * The built-in zoom, my-location and toolbar controls are turned off because ivGps handles
     * recentring. The idle listener is attached before setUpMap starts any camera movement.
     */
    override fun onMapReady(map: GoogleMap
    ) {
        mMap = map
        mMap!!.uiSettings.isZoomControlsEnabled = false
        mMap!!.uiSettings.isMyLocationButtonEnabled = false
        mMap!!.uiSettings.isMapToolbarEnabled = false
        mMap!!.setOnCameraIdleListener(this)

        setUpMap()
    }

    /**
     * Asks for both fine and coarse location. On grant, the cached last fix is used if there is
     * one; a null fix, as when the device has none cached, falls through to locationInIt to get an
     * active one.
     */
    private fun setUpMap() {
        val permissionList = ArrayList<String>()
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        PermissionCheck.check(this, permissionList, "", object : PermissionResultHandler() {
            override fun onGranted() {
                mMap!!.isMyLocationEnabled = true
                mFusedLocationClient!!.lastLocation
                    .addOnSuccessListener { location ->
                        if (location != null) {
                            mCurrentLocation = location
                            val zoomPoint =
                                LatLng(location.latitude, location.longitude)
                            mMap!!.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    zoomPoint,
                                    16f
                                )
                            )
                            // Each run with a non-null fix adds another marker, and the field
                            // keeps only the newest one.
                            marker = mMap!!.addMarker(
                                MarkerOptions().position(
                                    zoomPoint
                                ).title("current")
                                    .icon(
                                        BitmapDescriptorFactory.fromResource(
                                            R.mipmap.ic_current_location
                                        )
                                    )
                            )

                        } else {
                            locationInIt()

                        }
                    }


            }

            override fun onDenied(
                context: Context, deniedPermissions: ArrayList<String>
            ) {

                // On denial, a non-cancellable alert is shown whose OK button runs the whole
                // permission flow again.
                locationAlert(true)

            }
        })
    }

    /**
     * true retries the permission flow and false retries the settings check. The OK button exists
     * only after show(), which is why it is re-centred afterwards; its layout params are cast to
     * LinearLayout.LayoutParams.
     */
    fun locationAlert(isPermission: Boolean) {

        val builder = AlertDialog.Builder(this)
        builder.setMessage(resources.getString(R.string.str_location_alert_message))
            .setCancelable(false)
        builder.setPositiveButton("OK") { dialogInterface, i ->
            if (isPermission) {
                setUpMap()
            } else {
                startLocationUpdates()
            }
        }
        val alertDialog = builder.create()
        alertDialog.show()
        val buttonOk = alertDialog.getButton(Dialog.BUTTON_POSITIVE)
        val layoutParams = buttonOk.layoutParams as LinearLayout.LayoutParams
        layoutParams.gravity = Gravity.CENTER
        buttonOk.layoutParams = layoutParams


    }

    /**
     * The request goes on the app's shared queue. An empty "results" array gives an empty address,
     * which clears the target field. The field is picked by focusType when the response arrives,
     * not when the request was sent, and any value other than 1 writes to drop-off. Errors are
     * only logged and leave both fields unchanged.
     */
    private fun getAddressFromLatlng(location: LatLng) {
        val queue = ApplicationLoader.appInstance.getRequestQueue()!!
        val body = JSONObject()
        val url =
            "${getString(R.string.google_api_url)}/maps/api/geocode/json?key=YOUR_API_KEY&latlng=${location.latitude},${location.longitude}"
        Log.e("GEOCODE_LATLNG", url)
        val jsonRequest = JsonObjectRequest(Request.Method.GET, url, body, Response.Listener {
            // Only the first result is used: with three results, results[0].formatted_address
            // becomes the address.
            val address = if (it.getJSONArray("results").length() > 0) {
                it.getJSONArray("results").getJSONObject(0).getString("formatted_address")
            } else {
                ""
            }
            if (focusType == 1) {
                etPickUpLocation.setText(address)

            } else {
                etDropOffLocation.setText(address)
            }

        }, Response.ErrorListener {
            Log.e("error", " :$it")
        })

        queue.add(jsonRequest)


    }


    /**
     * Assigned in locationInIt before the updates flag turns true, so stopLocationUpdates, which
     * runs only when that flag is true, always finds it non-null.
     */
    private var mLocationCallback: LocationCallback? = null

    // location last updated time
    private var mLastUpdateTime: String? = null


    // location updates interval
    private val UPDATE_INTERVAL_IN_MILLISECONDS = 1000L

    // fastest update
    private val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS * 5

    // Location settings client
    private var mSettingsClient: SettingsClient? = null
    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    /**
     * The same code is matched in onActivityResult to pick out the settings-resolution result.
     */
    private val REQUEST_CHECK_SETTINGS = 100
    private var mLocationRequest: LocationRequest? = null
    /**
     * Builds the request, with an interval of 1000 ms and a fastest interval of 5 × 1000 = 5000
     * ms, and wraps it in a settings request. Setting the flag before starting means onPause and
     * onStop will remove the updates.
     */
    internal fun locationInIt() {
        // initialize
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        mSettingsClient = LocationServices.getSettingsClient(this)
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // location is received
                mCurrentLocation = locationResult.lastLocation
                updateLocationUI()
            }
        }

        mRequestingLocationUpdates = false

        mLocationRequest = LocationRequest()
        mLocationRequest!!.interval = UPDATE_INTERVAL_IN_MILLISECONDS
        mLocationRequest!!.fastestInterval = FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest!!)
        mLocationSettingsRequest = builder.build()
        mRequestingLocationUpdates = true
        startLocationUpdates()
    }

    /**
     * Requires locationInIt to have run first, since the settings client, request and callback are
     * all unwrapped. It is also reached again through locationAlert(false) and onActivityResult,
     * both of which come after that setup.
     */
    fun startLocationUpdates() {
        mSettingsClient!!.checkLocationSettings(mLocationSettingsRequest!!)
            .addOnSuccessListener {
                //noinspection MissingPermission
                mFusedLocationClient!!.requestLocationUpdates(
                    mLocationRequest!!, mLocationCallback!!,
                    Looper.myLooper()!!
                )

                // The camera only moves here if a fix is already known; new fixes arrive later
                // through mLocationCallback.
                updateLocationUI()
            }
            .addOnFailureListener { e ->
                val statusCode = (e as ApiException).statusCode
                // The exception is cast to ApiException. Only the two codes below are handled;
                // every other failure just falls through to updateLocationUI.
                when (statusCode) {
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        Log.i("Location", "Location settings are not satisfied. Attempting to upgrade " + "location settings ")
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the
                            // result in onActivityResult().
                            if (!isShowPermission) {
                                // Set before launching, so later RESOLUTION_REQUIRED failures,
                                // such as retries after the user declines, only log and do not
                                // reopen the dialog.
                                isShowPermission = true
                                val rae = e as ResolvableApiException
                                rae.startResolutionForResult(
                                    this@ConfirmLocationActivity,
                                    REQUEST_CHECK_SETTINGS
                                )
                            }
                        }
                        catch (sie: IntentSender.SendIntentException) {
                            Log.i("Location", "PendingIntent unable to execute request.")
                        }

                    }
                    // Nothing can be resolved from here, so the failure is only logged.
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        val errorMessage =
                            "Location settings are inadequate, and cannot be fixed here. Fix in Settings."
                        Log.e("Location", errorMessage)
                    }
                }

                // Runs after every failure, so a fix restored or cached earlier can still centre
                // the map.
                updateLocationUI()
            }
    }

    /**
     * Centres once at zoom 16. isCalled turns true as soon as a location exists, even if the map
     * is not ready yet, and that ends all later centring.
     */
    private fun updateLocationUI() {
        if (!isCalled) {

            if (mCurrentLocation != null) {
                isCalled = true
                val zoomPoint = LatLng(
                    mCurrentLocation!!.latitude,
                    mCurrentLocation!!.longitude
                )
                if (mMap != null) {

                    mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(zoomPoint, 16f))


                }

            }

        }

    }

    /**
     * The completion listener is empty, so success or failure of the removal is ignored.
     */
    private fun stopLocationUpdates() {
        // Removing location updates
        mFusedLocationClient!!
            .removeLocationUpdates(mLocationCallback!!)
            .addOnCompleteListener {


            }
    }

    override fun onStop() {
        // The flag is not cleared after stopping, so onStop following onPause removes the same
        // callback a second time.
        if (mRequestingLocationUpdates!!) {
            // pausing location updates
            stopLocationUpdates()
        }
        super.onStop()
    }

    override fun onPause() {
        if (mRequestingLocationUpdates!!) {
            // pausing location updates
            stopLocationUpdates()
        }
        super.onPause()
    }

    /**
     * Nullable but only ever holds false or true; it stays false until locationInIt runs.
     */
    private var mRequestingLocationUpdates: Boolean? = false

    /**
     * One-shot guard for updateLocationUI.
     */
    private var isCalled = false


    /**
     * On RESULT_OK the settings check runs again, and it should now succeed and request updates.
     * Any other result shows the alert, whose OK button calls startLocationUpdates again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Check for the integer request code originally supplied to startResolutionForResult().
        when (requestCode) {
            REQUEST_CHECK_SETTINGS -> when (resultCode) {
                Activity.RESULT_OK -> {
                    startLocationUpdates()
                }
                else -> locationAlert(false)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Does not call super; closing the activity is left to ActivityNav.
     */
    override fun onBackPressed() {
        ActivityNav.getInstance()!!.killActivity(this)
    }


    /**
     * On pickup focus, pickup becomes the geocode target. The focused field gets the clear icon
     * and the other field gets the replace icon, and the icons and text colours swap accordingly.
     */
    private val focusChangePickUp = View.OnFocusChangeListener { view, hasFocus ->
        if (hasFocus) {
            focusType = 1
            ivPickUp.setImageDrawable(resources.getDrawable(R.drawable.ic_pickup_active))
            ivDropOff.setImageDrawable(resources.getDrawable(R.drawable.ic_location_inactive))
            etPickUpLocation.setTextColor(resources.getColor(R.color.colorText))
            etDropOffLocation.setTextColor(resources.getColor(R.color.colorHint))
            etPickUpLocation.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_wrong_mark,
                0
            )
            etDropOffLocation.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_address_replace,
                0
            )
        }
    }
    /**
     * Starts at 0, which geocoding treats as drop-off; onCreate sets it to 2 in any case.
     */
    private var focusType = 0
    /**
     * On ACTION_UP, a touch counts as an icon tap when rawX is at least the field's right edge
     * minus the icon width. For example, right = 1000 with a 48-wide icon needs rawX ≥ 952. The
     * clear icon is told apart from the replace icon by comparing constantState.
     */
    private val onTouchPickUp = View.OnTouchListener { view, motionEvent ->
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            if (motionEvent.rawX >= (etPickUpLocation.right - (etPickUpLocation.compoundDrawables[2].bounds.width()))) {

                if (etPickUpLocation.compoundDrawables[2].constantState == resources.getDrawable(
                        R.drawable.ic_wrong_mark
                    ).constantState
                ) {
                    etPickUpLocation.setText("")
                }
                else{
                    // With the replace icon, the pickup text is copied into drop-off.
                    etDropOffLocation.setText(etPickUpLocation.text.toString().trim())
                }
                // Consuming the icon tap stops the field from handling it as a normal touch; any
                // other touch returns false and is handled by the field as usual.
                return@OnTouchListener true
            }
        }

        return@OnTouchListener false
    }
    /**
     * Mirror of onTouchPickUp for drop-off: the clear icon empties drop-off, and the replace icon
     * copies drop-off into pickup.
     */
    private val onTouchDropOff = View.OnTouchListener { view, motionEvent ->
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            if (motionEvent.rawX >= (etDropOffLocation.right - (etDropOffLocation.compoundDrawables[2].bounds.width()))) {

                if (etDropOffLocation.compoundDrawables[2].constantState == resources.getDrawable(
                        R.drawable.ic_wrong_mark
                    ).constantState
                ) {
                    etDropOffLocation.setText("")

                }
                else{
                    etPickUpLocation.setText(etDropOffLocation.text.toString().trim())

                }
                return@OnTouchListener true
            }
        }

        return@OnTouchListener false
    }
    /**
     * Mirror of focusChangePickUp: makes drop-off the geocode target and swaps the icons and text
     * colours the other way.
     */
    private val focusChangeDropOff = View.OnFocusChangeListener { view, hasFocus ->
        if (hasFocus) {
            focusType = 2

            ivPickUp.setImageDrawable(resources.getDrawable(R.drawable.ic_pickup_inactive))
            ivDropOff.setImageDrawable(resources.getDrawable(R.drawable.ic_location))
            etPickUpLocation.setTextColor(resources.getColor(R.color.colorHint))
            etDropOffLocation.setTextColor(resources.getColor(R.color.colorText))
            etPickUpLocation.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_address_replace,
                0
            )
            etDropOffLocation.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_wrong_mark,
                0
            )

        }
    }


}
