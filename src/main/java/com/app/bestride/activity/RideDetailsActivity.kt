/*
 * Shows the route between a pickup and a drop-off address on a map, then lists fares for that
 * route with filtering. Once the map is ready and a device location is known (the last known fix,
 * or the first update after a settings check), the pickup address is geocoded, then the drop-off,
 * and the directions request runs from pickup to drop-off. The parsed route is drawn and framed,
 * its total distance and time are summed, and the fare request is sent. A cropped map snapshot is
 * uploaded as the search's route image. Fares come back through the RequestListener callbacks into
 * the list. Filter choices made in FilterActivity are applied to the unfiltered fare list.
 */
package com.app.bestride.activity

import android.Manifest
import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.app.bestride.ApplicationLoader
import com.app.bestride.CommonMethods
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.adapter.RideCompareAdapter
import com.app.bestride.api.ApiList
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.api.RestClient
import com.app.bestride.customclasses.ViewToImage
import com.app.bestride.loginhelper.LoginHelper
import com.app.bestride.model.Fares
import com.app.bestride.model.Geocode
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
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_ride_details.*

import org.qualario.commonlibrary.halper.ToastHelper
import org.qualario.commonlibrary.permission.PermissionCheck
import org.qualario.commonlibrary.permission.PermissionResultHandler
import org.qualario.commonlibrary.utils.ActivityNav
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own click, map, marker and request listener, so all callbacks arrive on this
 * instance. The overridden onBackPressed is used to close the screen from marker clicks too.
 */
class RideDetailsActivity : ParentActivity(), View.OnClickListener, OnMapReadyCallback,
    GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, RequestListener<Any> {
    /**
     * Set from the route points in drawPolyLine, and again in captureMapScreen and the ivGps
     * handler. Always read after isInitialized or right after builder.build().
     */
    lateinit var bounds: LatLngBounds
    /**
     * Reads the intent extras as well as styling the status bar, so onCreate must call it before
     * anything uses the addresses or searchId. A missing "pickUp" or "dropOff" extra throws at the
     * !!; a missing "searchId" becomes 0.
     */
    private fun setStatusbar() {

        pickUpAddress = intent.getStringExtra("pickUp")!!
        dropOffAddress = intent.getStringExtra("dropOff")!!
        searchId = intent.getIntExtra("searchId", 0)

        Log.e("extraa", "$pickUpAddress  ,  $dropOffAddress  ,  $searchId")
        // On Lollipop and later the layout extends under a transparent status bar. The
        // light-status-bar flag only changes icon colour on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            val decorView: View = window.decorView
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * PNG is lossless, so the quality argument 100 does not change the output. The bytes are
     * passed to FilterActivity as the "image" extra.
     */
    private fun getBlurImage(): ByteArray {

        val stream = ByteArrayOutputStream()
        CommonMethods.createBlurBitmap(
            this,
            coordinatorLayout
        )!!.compress(Bitmap.CompressFormat.PNG, 100, stream)

        return stream.toByteArray()
    }


    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivBack -> {
                onBackPressed()
            }
            // Nothing to frame until the route has been drawn.
            R.id.ivGps -> if (::bounds.isInitialized) {

                // The bottom padding leaves only a top strip of the map, as tall as a third of the
                // screen width, for the bounds to fit into. For example, on a 1080×1920 screen it
                // is 1920 − 360 = 1560 px.
                mMap!!.setPadding(
                    10,
                    50,
                    10,
                    resources.displayMetrics.heightPixels - (resources.displayMetrics.widthPixels / 3)
                )
                bounds = builder.build()
                val cu = CameraUpdateFactory.newLatLngBounds(bounds, 0)
                mMap!!.animateCamera(cu)
            }

            R.id.ivFilter -> {

                // The current selections travel as JSON strings. FilterActivity is expected to
                // return them under the same keys, which getFilterReturnData parses back.
                val intent = Intent(this, FilterActivity::class.java)
                intent.putExtra("image", getBlurImage())
                intent.putExtra("fare_list", fareList)
                intent.putExtra("provider_list", providerSelected.toString())
                intent.putExtra("car_type_list", carTypeSelected.toString())
                intent.putExtra("seating_list", seatingSelected.toString())
                startActivityForResult(
                    intent, REQUEST_FILTER, ActivityOptions.makeCustomAnimation(
                        applicationContext, android.R.anim.fade_in, android.R.anim.fade_out
                    ).toBundle()
                )
            }

        }
    }

    /**
     * Sends the user id and search id as form fields and the route snapshot as the "route_image"
     * part. onComplete has no branch for this request code, so only failures show a toast.
     */
    private fun editUserSearches(bmp: Bitmap) {
        val map = HashMap<String, String>()
        map["user_id"] = LoginHelper.getInstance()!!.userId.toString()
        map["user_search_id"] = searchId.toString()

        RestClient.getInstance().postMultiPart(
            this, ApiList.APIs.editUserSearches.url,
            this, RequestCode.EDIT_USER_SEARCHES, false, map, bmp, "route_image"
        )
    }

    /**
     * Called from parse only after every leg has been summed. distance and time are the Directions
     * API totals in metres and seconds.
     */
    private fun getFareListApi() {

        val params = JSONObject()
        params.put("user_id", LoginHelper.getInstance()!!.userId)
        params.put("search_id", searchId)
        params.put("distance", distance)
        params.put("time", time)

        RestClient.getInstance().post(
            this, Request.Method.POST,
            ApiList.APIs.getFareDetails.url, params, this, RequestCode.FARES, true, true
        )
    }


    /**
     * Only the fare response is handled here. fareList is replaced rather than appended to, and it
     * stays unfiltered so later filters always start from the full list.
     */
    override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {
        when (requestCode) {

            RequestCode.FARES -> {

                fareList = ArrayList()
                fareList.addAll(returnObject as Collection<Fares>)

                setAdapter(fareList)
            }
        }
    }

    /**
     * A failed fare request is shown as an empty list, which makes setAdapter show the no-data
     * view.
     */
    override fun onException(statusCode: Int, error: String, requestCode: RequestCode) {
        when (requestCode) {
            RequestCode.EDIT_USER_SEARCHES -> {
                ToastHelper.showMessage(this, error)
            }
            RequestCode.FARES -> {
                fareList = ArrayList()
                setAdapter(fareList)
            }
        }
    }

    override fun onConnectionError(requestCode: RequestCode) {
    }

    //location
    private val UPDATE_INTERVAL_IN_MILLISECONDS:Long = 1000
    private val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS: Long = 5000
    /**
     * Constant used in the location settings dialog.
     */
    private val REQUEST_CHECK_SETTINGS = 100

    /**
     * Provides access to the Fused Location Provider API.
     */
    private var mFusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Provides access to the Location Settings API.
     */
    private var mSettingsClient: SettingsClient? = null

    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    private var mLocationRequest: LocationRequest? = null

    /**
     * Stores the types of location services the client is interested in using. Used for checking
     * settings to determine if the device has optimal location settings.
     */
    private var mLocationSettingsRequest: LocationSettingsRequest? = null

    /**
     * Callback for Location events.
     */
    private var mLocationCallback: LocationCallback? = null

    /**
     * Represents a geographical location.
     */
    var mCurrentLocation: Location? = null

    /**
     * Tracks the status of the location updates request.
     */
    private var mRequestingLocationUpdates: Boolean? = false
    /**
     * Restored from and saved to the instance-state bundle, but not otherwise set in this class.
     */
    private var mLastUpdateTime: String? = null

    /**
     * Set once the first location has been received.
     */
    private var isCalled = false

    /**
     * Whether the location settings resolution dialog has already been shown.
     */
    var isShowPermission = false

    /**
     * Assigned in setMapInIt. It triggers onMapReady through getMapAsync.
     */
    private lateinit var mapFragment: SupportMapFragment

    /**
     * The order matters: setStatusbar fills the addresses that the geocoding chain needs, and
     * setMapInIt starts the asynchronous map load that drives the rest of the flow.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_details)

        setStatusbar()
        restoreValuesFromBundle(savedInstanceState)

        setMapInIt()
    }

    /**
     * Updates fields based on data stored in the bundle.
     *
     * @param savedInstanceState The activity state saved in the Bundle.
     */
    private fun restoreValuesFromBundle(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // Update the value of mRequestingLocationUpdates from the Bundle.
            if (savedInstanceState.containsKey("is_requesting_updates")) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean("is_requesting_updates")
            }

            // Update the value of mCurrentLocation from the Bundle.
            if (savedInstanceState.containsKey("last_known_location")) {
                mCurrentLocation = savedInstanceState.getParcelable("last_known_location")
            }

            // Update the value of mLastUpdateTime from the Bundle.
            if (savedInstanceState.containsKey("last_updated_on")) {
                mLastUpdateTime = savedInstanceState.getString("last_updated_on")
            }
        }
        // Runs before setMapInIt, so mMap is still null here and this call cannot start geocoding.
        // It only matters if the order in onCreate changes.
        updateLocationUI()

    }

    /**
     * Stores activity data in the Bundle.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle, outPersistentState: PersistableBundle) {
        // Writes the same three keys that restoreValuesFromBundle reads back.
        // mRequestingLocationUpdates is unboxed with !!, so it must not be null here.
        super.onSaveInstanceState(savedInstanceState, outPersistentState)
        savedInstanceState.putBoolean("is_requesting_updates", mRequestingLocationUpdates!!)
        savedInstanceState.putParcelable("last_known_location", mCurrentLocation)
        savedInstanceState.putString("last_updated_on", mLastUpdateTime)
    }

    /**
     * The fused client created here is the one setUpMap asks for the last known location.
     * locationInIt replaces it later if updates are needed.
     */
    private fun setMapInIt() {

        val options = GoogleMapOptions()
        options.liteMode(true)

        mapFragment =
            supportFragmentManager.findFragmentById(R.id.googleMap) as SupportMapFragment
        mapFragment.getMapAsync(this)

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

    }

    /**
     * Converts dp to pixels using the horizontal dpi. For example, 200 dp on a 320 xdpi screen
     * gives round(200 × 320 / 160) = 400 px.
     */
    private fun dpToPx(context: Context, dp: Float): Int {
        return Math.round(dp * (context.resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
    }

    private var mMap: GoogleMap? = null
    /**
     * The map is only usable from here on, and everything after this point depends on mMap. That
     * includes the permission check, the geocoding chain and the camera-idle anchor updates.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        mMap!!.getUiSettings().setZoomControlsEnabled(false)
        mMap!!.getUiSettings().setMyLocationButtonEnabled(false)
        mMap!!.getUiSettings().isMapToolbarEnabled = false

        mMap!!.setOnMarkerClickListener(this)
        mMap!!.setOnInfoWindowClickListener(this)

        setUpMap()
        // Flip the marker anchors depending on where the current location sits on screen
        mMap!!.setOnCameraIdleListener {
            // Both label markers take their anchor from the screen position of mCurrentLocation,
            // which holds the pickup coordinates once geocoding has run. With the 400 px threshold
            // above, a point at x = 300 gives horizontal anchor 0.0, so the label extends right. A
            // point at y = 500 with a 100 dp (200 px) threshold gives vertical anchor 1.2.
            if (markerOrigin != null) {
                val latLng = LatLng(mCurrentLocation!!.latitude, mCurrentLocation!!.longitude);

                val mCurrentPoint: Point =
                    mMap!!.getProjection().toScreenLocation(latLng)

                markerOrigin!!.setAnchor(
                    if (mCurrentPoint.x < dpToPx(
                            this@RideDetailsActivity,
                            200f
                        )
                    ) 0.0F else 1.0F, if (mCurrentPoint.y < dpToPx(
                        this@RideDetailsActivity,
                        100f
                    )
                    ) 0.2F else 1.2F
                )
            }

            // The comparisons are written the other way round, but they pick the same anchors as
            // for markerOrigin at the same screen point.
            if (markerDestination != null) {
                val latLng = LatLng(mCurrentLocation!!.latitude, mCurrentLocation!!.longitude);

                val mCurrentPoint: Point =
                    mMap!!.getProjection().toScreenLocation(latLng)

                markerDestination!!.setAnchor(
                    if (mCurrentPoint.x >= dpToPx(
                            this@RideDetailsActivity,
                            200f
                        )
                    ) 1.0F else 0.0F, if (mCurrentPoint.y >= dpToPx(
                        this@RideDetailsActivity,
                        100f
                    )
                    ) 1.2F else 0.2F
                )
            }
        }
    }

    /**
     * Returning true consumes the click, so the map's default marker behaviour does not run. The
     * addresses are returned to the caller as the result before the screen closes.
     */
    override fun onMarkerClick(marker: Marker): Boolean {

        val intent = Intent()
        intent.putExtra("pickUp", pickUpAddress)
        intent.putExtra("dropOff", dropOffAddress)
        setResult(Activity.RESULT_OK, intent)
        onBackPressed()
        return true
    }

    override fun onInfoWindowClick(marker: Marker) {
        val intent = Intent()
        intent.putExtra("pickUp", pickUpAddress)
        intent.putExtra("dropOff", dropOffAddress)
        setResult(Activity.RESULT_OK, intent)
        onBackPressed()
    }

    /**
     * Both fine and coarse location are requested together. Denial shows a non-cancelable alert
     * whose OK button runs this check again.
     */
    private fun setUpMap() {
        val permissions = ArrayList<String>()
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        PermissionCheck.check(
            this,
            permissions,
            "",
            object : PermissionResultHandler() {

                // A non-null last location starts geocoding directly, without setting isCalled. In
                // that path no updates are requested.
                override fun onGranted() {
                    mMap!!.setMyLocationEnabled(false)
                    // The last known location may be null, for example with no recent fix. In that
                    // case continuous updates are started instead, and their first fix starts the
                    // geocoding (updateLocationUI).
                    mFusedLocationClient!!.lastLocation.addOnSuccessListener(
                        OnSuccessListener { location ->
                            if (location != null) {
                                mCurrentLocation = location

                                getLatLngFromSearch(pickUpAddress, 1)
                            } else {
                                locationInIt()
                            }
                        })
                }

                override fun onDenied(context: Context, deniedPermissions: ArrayList<String>) {
                    locationAlert(true)
                }
            })
    }

    /**
     * The isPermission flag chooses the retry action: true repeats the permission check, false
     * repeats the settings check and update request. Only after show() does the dialog have its
     * positive button, so it is fetched and centred afterwards.
     */
    fun locationAlert(isPermission: Boolean){
        val builder =
            AlertDialog.Builder(this)
        builder.setMessage(resources.getString(R.string.str_location_alert_message))
            .setCancelable(false)
        builder.setPositiveButton("OK") { di, i ->
            if(isPermission)
            setUpMap()
            else
            startLocationUpdates()
        }
        val alertDialog: AlertDialog = builder.create()

        alertDialog.show()
        val buttonOk = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)!!


        val layoutParams = buttonOk.layoutParams as LinearLayout.LayoutParams
        layoutParams.gravity = Gravity.CENTER
        buttonOk.layoutParams = layoutParams
    }

    /**
     * Builds the callback, request and settings request that startLocationUpdates needs. It must
     * run before startLocationUpdates, whose !! reads would otherwise fail.
     */
    fun locationInIt() {
        // Initializing
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        mSettingsClient = LocationServices.getSettingsClient(this)

        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                mCurrentLocation = locationResult.lastLocation
                updateLocationUI()
            }
        }

        // Set to true once setup is complete, which lets onPause and onStop remove the updates.
        mRequestingLocationUpdates = false

        mLocationRequest = LocationRequest()
        mLocationRequest!!.interval = UPDATE_INTERVAL_IN_MILLISECONDS
        mLocationRequest!!.fastestInterval =
            FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
        mLocationRequest!!.priority =
            LocationRequest.PRIORITY_HIGH_ACCURACY

        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest as LocationRequest)
        mLocationSettingsRequest = builder.build()

        mRequestingLocationUpdates = true
        startLocationUpdates()
    }

    /**
     * Updates are requested only after the settings check succeeds, and they are delivered on the
     * calling thread's looper. Each fix then goes through the callback to updateLocationUI.
     */
    fun startLocationUpdates() {
        mSettingsClient!!
            .checkLocationSettings(mLocationSettingsRequest!!)
            .addOnSuccessListener(OnSuccessListener {
                mFusedLocationClient!!
                    .requestLocationUpdates(
                        mLocationRequest!!,
                        mLocationCallback!!, Looper.myLooper()!!
                    )
                updateLocationUI()
            })
            .addOnFailureListener(OnFailureListener { e ->
                when ((e as ApiException).getStatusCode()) {
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Log.e(
                        "Location",
                        "Location settings are inadequate, and cannot be " +
                                "fixed here. Fix in Settings."
                    )
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        Log.i(
                            "Location", "Location settings are not satisfied. Attempting to upgrade " +
                                    "location settings "
                        )
                        try {
                            // isShowPermission is never reset here, so the resolution dialog
                            // appears at most once per activity instance. After that, a failure
                            // only logs.
                            if (!isShowPermission) {
                                isShowPermission = true
                                // Show the dialog by calling startResolutionForResult(), and check the
                                // result in onActivityResult().
                                val rae = e as ResolvableApiException
                                rae.startResolutionForResult(this, REQUEST_CHECK_SETTINGS)
                            }
                        } catch (sie: IntentSender.SendIntentException) {
                            Log.i("Location", "PendingIntent unable to execute request.")
                        }

                    }
                }
                // Called after either failure branch, so a location already known can still start
                // geocoding when the settings check fails.
                updateLocationUI()
            })
    }

    private fun updateLocationUI() {
        // The first location known once the map is ready starts the geocoding chain. Later calls
        // change nothing.
        if (!isCalled && mCurrentLocation != null && mMap != null) {
            isCalled = true
            getLatLngFromSearch(pickUpAddress, 1)
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    private fun stopLocationUpdates() {


        // Uses the same callback instance that was registered in startLocationUpdates. The
        // completion listener is empty, so the result is ignored.
        mFusedLocationClient!!
            .removeLocationUpdates(mLocationCallback!!)
            .addOnCompleteListener(
                OnCompleteListener {
                })
    }

    /**
     * Updates are removed in both onPause and onStop, so the removal call can run twice in a row.
     */
    override fun onStop() {
        if (mRequestingLocationUpdates!!) stopLocationUpdates()
        super.onStop()
    }

    override fun onPause() {
        if (mRequestingLocationUpdates!!) stopLocationUpdates()
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // If the user declines the settings change, the alert's OK button calls
            // startLocationUpdates. Because isShowPermission is already true, that retry only logs
            // on failure.
            REQUEST_CHECK_SETTINGS -> when (resultCode) {
                Activity.RESULT_OK -> startLocationUpdates()
                else -> locationAlert(false)
            }

            // Other result codes from FilterActivity leave the current list unchanged.
            REQUEST_FILTER -> when (resultCode) {
                Activity.RESULT_OK -> {
                    getFilterReturnData(data)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Created in the pickup geocode branch and filled only with route points in drawPolyLine.
     * Markers are not added to it.
     */
    lateinit var builder: LatLngBounds.Builder
    private var marker: Marker? = null
    /**
     * Label marker at the pickup point. setAdapter passes its position to the fare adapter, so it
     * must exist before fares are shown.
     */
    private var markerOrigin: Marker? = null
    private var markerDestination: Marker? = null

    /**
     * The type argument drives the chain: 1 means the pickup, whose success geocodes the drop-off,
     * and 2 means the drop-off, whose success requests directions. On a network error the chain
     * stops after logging.
     */
    fun getLatLngFromSearch(address: String, type: Int) {
        val queue = ApplicationLoader.appInstance.getRequestQueue()!!
        // The address is percent-encoded, so characters such as "&", "#" and "+" stay in it.
        val url =
            ("${getString(R.string.google_api_url)}/maps/api/geocode/json?key=YOUR_GOOGLE_MAPS_API_KEY&address=" + Uri.encode(address)).replace(
                " ",
                "%20"
            )
        Log.e("url", " :$url")

        val jsonRequest = JsonObjectRequest(Request.Method.GET, url, JSONObject(),
            Response.Listener { response ->
                parseGeocodeResponse(response, type)

            }, Response.ErrorListener { error ->
                Log.e("error", " :$error")
            })

        queue.add(jsonRequest)
    }

    /**
     * Only the first geocoding result is used. Its first address component's short name becomes
     * the marker label.
     */
    private fun parseGeocodeResponse(response: JSONObject, type: Int) {

        val gson: Gson = GsonBuilder().create()
        val list: List<Geocode> =
            gson.fromJson(response.getJSONArray("results").toString(), Array<Geocode>::class.java)
                .toList()

        val data: ArrayList<Geocode> = ArrayList()
        data.addAll(list)
        // With no results a toast is shown and the chain stops, so no route, snapshot or fare
        // request follows.
        if (data.isNotEmpty()) {

            if (type == 1) {
                // A fresh bounds builder is created only here, on the pickup result. drawPolyLine,
                // the ivGps handler and captureMapScreen all call builder.build(), so none of them
                // can run before the pickup address has been geocoded; ivGps waits for the first
                // route's bounds.
                builder = LatLngBounds.Builder()
                // Each address gets two markers at the same point: an icon pin here and a custom
                // label bitmap in markerOrigin. The pin is kept in marker, which the drop-off pin
                // later overwrites.
                marker = mMap!!.addMarker(
                    MarkerOptions()
                        .position(
                            LatLng(
                                data[0].geometry.location.lat,
                                data[0].geometry.location.lng
                            )
                        )
                        .icon(
                            BitmapDescriptorFactory.fromResource(R.mipmap.ic_current_location)
                        )
                )

                markerOrigin = mMap!!.addMarker(
                    MarkerOptions()
                        .position(
                            LatLng(
                                data[0].geometry.location.lat,
                                data[0].geometry.location.lng
                            )
                        )
                        .icon(
                            BitmapDescriptorFactory.fromBitmap(
                                ViewToImage.createCustomMarker(
                                    this,
                                    data[0].address_components[0].short_name
                                )
                            )
                        )
                )

                // The device location is overwritten with the pickup coordinates. getDirectionsUrl
                // therefore routes from the pickup, and the camera-idle anchors follow the pickup
                // point.
                mCurrentLocation!!.latitude = data[0].geometry.location.lat
                mCurrentLocation!!.longitude = data[0].geometry.location.lng

                // The drop-off is requested only after the pickup has been handled, so builder and
                // markerOrigin already exist when the route arrives.
                getLatLngFromSearch(dropOffAddress, 2)
            } else {
                // destination pin
                marker = mMap!!.addMarker(
                    MarkerOptions()
                        .position(
                            LatLng(
                                data[0].geometry.location.lat,
                                data[0].geometry.location.lng
                            )
                        )
                        .icon(
                            BitmapDescriptorFactory.fromResource(R.mipmap.ic_destination_pin)
                        )
                )

                markerDestination = mMap!!.addMarker(
                    MarkerOptions()
                        .position(
                            LatLng(
                                data[0].geometry.location.lat,
                                data[0].geometry.location.lng
                            )
                        )
                        .icon(
                            BitmapDescriptorFactory.fromBitmap(
                                ViewToImage.createCustomMarker(
                                    this,
                                    data[0].address_components[0].short_name
                                )
                            )
                        )
                )

                // Origin is taken from mCurrentLocation, which now holds the pickup coordinates.
                createPathBetweenPoints(
                    getDirectionsUrl(
                        LatLng(
                            data[0].geometry.location.lat,
                            data[0].geometry.location.lng
                        )
                    )
                )
            }
        } else {
            ToastHelper.showMessage(this, "empty")
        }
    }

    /**
     * Hands the directions response straight to parse. A network error is only logged, so no fares
     * are requested.
     */
    private fun createPathBetweenPoints(url: String) {
        val queue = ApplicationLoader.appInstance.getRequestQueue()!!
        val jsonRequest = JsonObjectRequest(Request.Method.GET, url, JSONObject(),
            Response.Listener { response ->
                parse(response)
            }, Response.ErrorListener { error ->
                Log.e("error", " :$error")
            })

        queue.add(jsonRequest)
    }

    /**
     * Sums of leg distances in metres and durations in seconds across every route parsed. They are
     * not reset between parses.
     */
    var distance = 0
    var time = 0
    /**
     * For each route it decodes the overview polyline, draws the routes collected so far, and adds
     * every leg's distance and duration to the totals. The fare request is sent only if the whole
     * traversal finishes without an exception.
     */
    fun parse(jObject: JSONObject) {

        Log.e("response", "" + jObject.toString())
        var jRoutes: JSONArray?
        var jLegs: JSONArray?
        var jDistance: JSONObject?
        var jDuration: JSONObject?


        val routes =
            ArrayList<List<HashMap<String, String>>>()

        /** Traversing all routes */
        try {
            jRoutes = jObject.getJSONArray("routes")

            for (i in 0 until jRoutes.length()) {
                jLegs = (jRoutes.get(i) as JSONObject).getJSONArray("legs")

                val geoCodedWaypoints =
                    (jRoutes.get(i) as JSONObject).getJSONObject("overview_polyline").getString("points")

                // Points are stored as string maps, and drawPolyLine parses them back to doubles.
                val path = java.util.ArrayList<HashMap<String, String>>()

                /** Traversing all points */
                val polyline =
                    decodePoly(
                        geoCodedWaypoints
                    )
                for (k in polyline.indices) {
                    val point = HashMap<String, String>()
                    point["lat"] = polyline[k]!!.latitude.toString()
                    point["lng"] = polyline[k]!!.longitude.toString()
                    path.add(point)
                }
                routes.add(path)
                // Called once per route with the growing list. Each call adds only the last
                // route's polyline to the map, includes every route's points in builder, and
                // schedules its own snapshot.
                drawPolyLine(routes)

                for (j in 0 until jLegs!!.length()) {
                    jDistance = (jLegs.get(j) as JSONObject).getJSONObject("distance")
                    jDuration = (jLegs.get(j) as JSONObject).getJSONObject("duration")

                    distance += jDistance.getInt("value")
                    time += jDuration.getInt("value")
                }

            }

            // Runs once even when there are no routes, in which case distance and time are sent
            // unchanged.
            getFareListApi()

        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Decodes the encoded polyline format into coordinates. Each value is built from 5-bit chunks
     * of (character code − 63), continuing while a chunk has the 0x20 bit set. Each value is a
     * difference added to the previous latitude or longitude, in units of 1e-5 degrees.
     */
    private fun decodePoly(encoded: String): List<LatLng?> {

        val poly: MutableList<LatLng?> = java.util.ArrayList()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0
        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                // Bits from each chunk are placed 5 bits higher than the chunk before. For
                // example, chunks 1 then 2 give 1 | (2 shl 5) = 65.
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            // The lowest bit holds the sign. For example, result 4 is even and gives 2, while
            // result 3 is odd and gives ~(3 shr 1) = −2.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat
            shift = 0
            result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng
            // Dividing by 1e5 turns the accumulated integers into degrees. For example, a running
            // total of 3850000 gives 38.5.
            val p = LatLng(
                lat.toDouble() / 1E5,
                lng.toDouble() / 1E5
            )
            poly.add(p)
        }
        return poly
    }

    /**
     * The origin comes from mCurrentLocation, so it must be non-null here. The key is read from
     * the google_maps_key string resource.
     */
    private fun getDirectionsUrl(dest: LatLng): String {
        // Origin of route
        val origin = "origin=" + mCurrentLocation!!.latitude + "," + mCurrentLocation!!.longitude

        // Destination of route
        val destination =
            "destination=" + dest.latitude + "," + dest.longitude

        val key = "key=" + resources.getString(R.string.google_maps_key)

        // Building the parameters to the web service
        val parameters = "$origin&$destination&sensor=false&mode=DRIVING&$key"

        // Building the url to the web service
        val directionUrl =  "${getString(R.string.google_api_url)}/maps/api/directions/json?$parameters"
        Log.e("direction","$directionUrl")
        return directionUrl
    }

    /**
     * Builds polyline options for every route, but only the last route's options reach the map.
     * The points of every route go into builder. An empty result list would fail at
     * polyLineOptions!!.
     */
    private fun drawPolyLine(result: List<List<HashMap<String, String>>>) {
        var points: ArrayList<LatLng>
        var polyLineOptions: PolylineOptions? = null

        for (i in result.indices) {
            points = java.util.ArrayList()
            polyLineOptions = PolylineOptions()

            val path = result[i]

            for (j in path.indices) {
                val point = path[j]
                val lat = point["lat"]!!.toDouble()
                val lng = point["lng"]!!.toDouble()
                val position = LatLng(lat, lng)
                points.add(position)

                // Only the route points are included here, so the framed bounds match the route
                // and not the markers.
                builder.include(position)
            }
            Log.e("points", "" + i + points.size)
            polyLineOptions.addAll(points)
            polyLineOptions.width(10f)
            polyLineOptions.color(resources.getColor(R.color.colorPrimary))
            polyLineOptions.geodesic(true)
        }

        mMap!!.addPolyline(polyLineOptions!!)
        // The same top-strip padding as the ivGps handler, with a larger top inset. On 1080×1920
        // the route fits into the top 360 px band.
        mMap!!.setPadding(
            10,
            150,
            10,
            resources.displayMetrics.heightPixels - (resources.displayMetrics.widthPixels / 3)
        )
        bounds = builder.build()
        val cu = CameraUpdateFactory.newLatLngBounds(bounds, 0)
        mMap!!.animateCamera(cu)

        // The snapshot is taken 3000 ms after the camera animation starts. The handler is bound to
        // the main looper, since this runs on the UI thread.
        Handler().postDelayed({
            captureMapScreen()
        }, 3000)
    }

    /**
     * The snapshot is cropped to the top-left band of full screen width and a third of that height
     * (1080×360 on a 1080-wide screen). This matches the unpadded strip the route was framed into.
     * Afterwards the camera is reframed with even padding and the crop is uploaded.
     */
    private fun captureMapScreen() {
        val callback: GoogleMap.SnapshotReadyCallback =
            object : GoogleMap.SnapshotReadyCallback {
                var bitmap: Bitmap? = null
                override fun onSnapshotReady(snapshot: Bitmap) {
                    bitmap = Bitmap.createBitmap(
                        snapshot,
                        0,
                        0,
                        resources.displayMetrics.widthPixels,
                        resources.displayMetrics.widthPixels / 3
                    )

                    try {
                        // Once the capture is done, the strip padding is replaced by even 50 px
                        // padding so the whole map view frames the route.
                        mMap!!.setPadding(50, 50, 50, 50)
                        bounds = builder.build()
                        val cu = CameraUpdateFactory.newLatLngBounds(bounds, 0)
                        mMap!!.animateCamera(cu)
                        editUserSearches(bitmap!!)
                    } catch (e: FileNotFoundException) {
                        e.message?.let { Log.e("ImageCapture", it) }
                    } catch (e: IOException) {
                        e.message?.let { Log.e("ImageCapture", it) }
                    }
                }
            }
        mMap!!.snapshot(callback)
    }


    /**
     * Filled from the intent in setStatusbar. Sent with both the fare request and the snapshot
     * upload.
     */
    private var searchId = 0
    private var pickUpAddress = ""
    private var dropOffAddress = ""

    /**
     * Always the full server list. Filtering builds a separate list and leaves this one unchanged.
     */
    var fareList = ArrayList<Fares>()

    override fun onBackPressed() {
        ActivityNav.getInstance()!!.killActivity(this)
    }

    /**
     * Request code for FilterActivity, matched in onActivityResult. It differs from
     * REQUEST_CHECK_SETTINGS (100).
     */
    private val REQUEST_FILTER = 111
    /**
     * Current filter selections as JSON arrays. Empty arrays mean no restriction; they are sent to
     * FilterActivity and replaced by its result.
     */
    var providerSelected = JSONArray()
    var carTypeSelected = JSONArray()
    var seatingSelected = JSONArray()

    /**
     * Needs data carrying all three list extras as JSON array strings, or the !! reads throw.
     * Within a category a fare passes if it matches any selected value. A fare must pass all three
     * categories.
     */
    fun getFilterReturnData(data: Intent?) {

        providerSelected = JSONArray(data!!.extras!!.getString("provider_list")!!)
        carTypeSelected = JSONArray(data!!.extras!!.getString("car_type_list")!!)
        seatingSelected = JSONArray(data!!.extras!!.getString("seating_list")!!)

        val filteredList = ArrayList<Fares>()
        for (fares in fareList) {
            var isPro = false
            var isCar = false
            var isSeat = false

            // An empty selection accepts every provider. For example, providers ["A"] with no car
            // types or seatings keeps only fares whose provider is "A".
            if (providerSelected.length() > 0) {
                for (i in 0 until providerSelected.length()) {
                    if (fares.provider == providerSelected.get(i).toString()) {
                        isPro = true
                    }
                }
            } else {
                isPro = true
            }

            if (carTypeSelected.length() > 0) {
                for (i in 0 until carTypeSelected.length()) {
                    if (fares.type == carTypeSelected.get(i).toString()) {
                        isCar = true
                    }
                }
            } else {
                isCar = true
            }

            if (seatingSelected.length() > 0) {
                for (i in 0 until seatingSelected.length()) {
                    // Unlike the other two checks, capacity is compared with the raw array element
                    // without toString. A match therefore also depends on the element's type.
                    if (fares.passangerCapacity == seatingSelected.get(i)) {
                        isSeat = true
                    }
                }
            } else {
                isSeat = true
            }

            if (isCar && isPro && isSeat) {
                filteredList.add(fares)
            }
        }

        // An empty result shows the no-data view through setAdapter.
        setAdapter(filteredList)

    }

    /**
     * A new layout manager and adapter are created on every call. The adapter receives both
     * addresses and the positions of markerOrigin and markerDestination, so both geocodes must
     * have finished before a non-empty list is shown.
     */
    private fun setAdapter(filteredList: ArrayList<Fares>) {

        // Zero fares hide the list and show llNoData. Any other count does the reverse.
        if (filteredList.size == 0) {
            llNoData.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            val adapter = RideCompareAdapter(
                this, filteredList,
                pickUpAddress, markerOrigin!!.position, dropOffAddress, markerDestination!!.position
            )
            recyclerView.adapter = adapter

            llNoData.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }
}
