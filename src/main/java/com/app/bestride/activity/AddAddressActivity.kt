/*
 * Saves a home or work address for the logged-in user by posting it to the server through
 * RestClient, with the address type taken from the Content extra in the launching intent. Two
 * routes reach addUserAddress: tapping the current-location view, which sends the stored
 * coordinates with reverse-geocoded text, and geocoding a chosen address via getLatLngFromSearch.
 * getLatLngFromSearch runs when an autocomplete result is picked or when ConfirmLocationActivity
 * returns with code 111. Typing updates the shared input field, and one self-reposting Runnable on
 * searchHandler requests autocomplete only when input differs from lastSearch. A successful
 * ADD_ADDRESS reply stores the returned login data, notifies the static listener and closes the
 * activity.
 */
package com.app.bestride.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.app.bestride.ApplicationLoader
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.adapter.AddressAdapter
import com.app.bestride.api.ApiList
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.api.RestClient
import com.app.bestride.listeners.OnItemClickListener
import com.app.bestride.listeners.UpdateAddressListener
import com.app.bestride.loginhelper.LoginHelper
import com.app.bestride.model.Geocode
import com.app.bestride.model.GoogleSearch
import com.app.bestride.model.RecentAddress
import com.app.bestride.utils.Content
import com.google.gson.GsonBuilder
import kotlinx.android.synthetic.main.activity_add_address.*
import org.qualario.commonlibrary.halper.ToastHelper
import org.qualario.commonlibrary.utils.ActivityNav
import org.qualario.commonlibrary.utils.SharedPreferance
import org.json.JSONObject

class AddAddressActivity : ParentActivity(), View.OnClickListener, RequestListener<Any> {

    private lateinit var mContent: Content
    /**
     * Sent as the "type" field; holds the localized home or work string and stays empty for any
     * other Content value.
     */
    private var type = ""
    private lateinit var list: ArrayList<RecentAddress>
    /**
     * Created once by getGoogleSearchPlaces; non-null means the polling loop is already scheduled.
     */
    var runnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_address)

        getIntentData()

        etDropOffLocation.onFocusChangeListener = focusChangeDropOff
        etDropOffLocation.addTextChangedListener(textChangeDropOff)
        etDropOffLocation.setOnTouchListener(onTouchDropOff)
        customCurrentLocation.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Preferences hold the coordinates as floats with a 0.0f default, converted to
                // Double through their string form.
                val lat: Double = SharedPreferance.getValue("latitude", 0.0f).toString().toDouble()
                val lng: Double = SharedPreferance.getValue("longitude", 0.0f).toString().toDouble()
                // This is the text getAddressFromLatlng wrote; if that request has not returned
                // yet, it is whatever the view showed before.
                val fullAddress: String = customCurrentLocation.tvDetail.text.toString()
                addUserAddress(lat, lng, fullAddress.trim())
            }
        })
    }

    companion object {
        /**
         * onComplete dereferences this with !!, so it must be set before an ADD_ADDRESS reply
         * arrives.
         */
        var listener: UpdateAddressListener? = null
        internal var EXTRA_CONTENT = "content"
    }

    private fun getIntentData() {
        // The intent must carry EXTRA_CONTENT holding a Content, or this line or the cast below
        // throws.
        val extras = intent.extras!!
        mContent = extras.get(EXTRA_CONTENT) as Content
        getAddressFromLatlng()
        when (mContent) {
            Content.ADD_HOME -> {
                type = resources.getString(R.string.str_home)
            }
            Content.ADD_WORK -> {
                type = resources.getString(R.string.str_work)
            }
            else -> {
            }
        }
    }

    private fun getAddressFromLatlng() {
        val queue = ApplicationLoader.appInstance.getRequestQueue()!!
        // The latlng parameter is "lat,lng" from the stored preferences, e.g. latlng=12.97,77.59.
        val url = "${getString(R.string.google_api_url)}/maps/api/geocode/json?key=YOUR_GOOGLE_API_KEY&" +
                "latlng=" + SharedPreferance.getValue("latitude", 0.0f).toString().toDouble() + "," + SharedPreferance.getValue("longitude", 0.0f).toString().toDouble()
        Log.e("GEOCODE_LATLNG", url)

        // Request a JSON response from the provided URL.
        val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, url, JSONObject(),
                Response.Listener { response ->
                    try {
                        // Only the first result is used; an empty results array throws inside the
                        // try, so the error is logged and the text is left unchanged.
                        customCurrentLocation.tvDetail.text =
                                response.getJSONArray("results").getJSONObject(0).getString("formatted_address")
                    } catch (e: Exception) {
                        Log.e("error", " :$e.getMessage()")
                    }
                },
                Response.ErrorListener { error -> Log.e("error", " :$error") })
        // Add the request to the RequestQueue.
        queue.add(jsonObjectRequest)
    }

    private fun addUserAddress(lat: Double, lng: Double, address: String) {
        val body = JSONObject()
        body.put("user_id", LoginHelper.getInstance()!!.userId)
        body.put("type", type)
        body.put("address", address)
        body.put("latitude", lat)
        body.put("longitude", lng)

        // This activity is passed as the RequestListener, so the reply comes back to onComplete or
        // onException tagged ADD_ADDRESS.
        RestClient.getInstance().post(
                this, Request.Method.POST, ApiList.APIs.addUserAddress.url, body, this, RequestCode.ADD_ADDRESS, true, true)
    }

    override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {
        when (requestCode) {
            RequestCode.ADD_ADDRESS -> {
                // The reply body is stored as the user's login record, replacing what LoginHelper
                // held.
                LoginHelper.getInstance()!!.saveLogin(returnObject as JSONObject)
                listener!!.onUpdateAddress()
                onBackPressed()
            }
            else -> {
            }
        }
    }

    override fun onConnectionError(requestCode: RequestCode) {
    }

    override fun onException(statusCode: Int, error: String, requestCode: RequestCode) {
        ToastHelper.showMessage(this, error)
    }

    /**
     * Only ivBack and ivSaveAddress are handled; other ids fall through, and a null view throws.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.ivBack -> {
                onBackPressed()
            }

            R.id.ivSaveAddress -> {
                val intent = Intent(this, ConfirmLocationActivity::class.java)
                // The dropOff text returns through onActivityResult under request code 111, where
                // it is geocoded and saved.
                intent.putExtra("isHomeOrWork", true)
                intent.putExtra("pickUp", "")
                intent.putExtra("dropOff", etDropOffLocation.text.toString().trim())
                startActivityForResult(intent, 111)
            }
        }
    }

    var lastSearch: String = ""
    var searchHandler = Handler()
    var delay: Long = 1000 // interval in milliseconds between search checks

    var input: String = ""
    /**
     * The first call posts the runnable, and later calls find it non-null and return at once. Each
     * tick reads the latest input, so typing "par" then "park" within one delay sends a single
     * request for "park".
     */
    private fun getGoogleSearchPlaces() {
        if (runnable == null) {
            runnable = Runnable {
                if (lastSearch != input) {
                    lastSearch = input

                    val queue = ApplicationLoader.appInstance.getRequestQueue()!!
                    val url = "${getString(R.string.google_api_url)}/maps/api/place/autocomplete/json?key=YOUR_GOOGLE_API_KEY" +
                            "&input=" + Uri.encode(input) + "&sensor=true"
                    Log.e("url", " :$url")

                    // Request a JSON response from the provided URL.
                    val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, url, JSONObject(),
                            Response.Listener { response ->
                                parseSearchResponse(response)
                            },
                            Response.ErrorListener { error -> Log.e("error", " :$error") })
                    // Add the request to the RequestQueue.
                    queue.add(jsonObjectRequest)
                }

                // Reposting keeps the check running once per delay even when nothing changed,
                // until onDestroy removes it.
                searchHandler.postDelayed(runnable!!, delay)
            }
            searchHandler.postDelayed(runnable!!, delay)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Removing the pending runnable stops the loop from touching views or queuing requests
        // after destruction.
        runnable?.let { searchHandler.removeCallbacks(it) }
    }

    /**
     * Each prediction becomes a RecentAddress with 0.0 coordinates and the search label; a picked
     * item is later geocoded through its drop_location.
     */
    internal fun parseSearchResponse(response: JSONObject) {
        val gson = GsonBuilder().create()
        val result = gson.fromJson(response.getJSONArray("predictions").toString(),
                Array<GoogleSearch>::class.java).toList()
        Log.e("result", result.size.toString())

        // With no predictions the previous list and adapter stay on screen.
        if (result.isNotEmpty()) {
            list = ArrayList()
            for (i in result.indices) {
                list.add(RecentAddress(result[i].structured_formatting.main_text, result[i].description, 0.0, 0.0,
                        resources.getString(R.string.str_search)))
            }
            setAddressAdapter()
        }
    }

    /**
     * A new layout manager and adapter are attached on every result, so the adapter always wraps
     * the current list.
     */
    private fun setAddressAdapter() {
        recyclerSearch.layoutManager = LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL, false)
        recyclerSearch.adapter = AddressAdapter(this,
                list, object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                Log.e("pos", position.toString())
                // position indexes the list as it stood at the last search, since each search
                // replaces list.
                getLatLngFromSearch(list[position].drop_location)
            }
        })
    }

    private fun getLatLngFromSearch(address: String) {
        val queue = ApplicationLoader.appInstance.getRequestQueue()!!
        // The address is percent-encoded, so characters such as "&", "#" and "+" stay in it.
        val url = ("${getString(R.string.google_api_url)}/maps/api/geocode/json?key=YOUR_GOOGLE_API_KEY" +
                "&address=" + Uri.encode(address)).replace(" ", "%20")
        Log.e("url", " :$url")

        // Request a JSON response from the provided URL.
        val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, url, JSONObject(),
                Response.Listener { response ->
                    parseGeocodeResponse(response, address)
                },
                Response.ErrorListener { error -> Log.e("error", " :$error") })
        // Add the request to the RequestQueue.
        queue.add(jsonObjectRequest)
    }

    private fun parseGeocodeResponse(response: JSONObject, address: String) {
        val gson = GsonBuilder().create()
        val result = gson.fromJson(response.getJSONArray("results").toString(),
                Array<Geocode>::class.java).toList()

        // The first geocode match supplies the saved coordinates and formatted_address, which may
        // differ from the text shown in the field.
        if (result.isNotEmpty()) {
            etDropOffLocation.setText(address)
            addUserAddress(result[0].geometry.location.lat, result[0].geometry.location.lng, result[0].formatted_address)
        } else
            ToastHelper.showMessage(this, "empty")
    }

    private val textChangeDropOff: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // setText calls, such as clearing the field or showing a geocoded address, also pass
        // through here and update input.
        override fun afterTextChanged(s: Editable?) {
            input = s.toString()
            getGoogleSearchPlaces()
        }
    }

    private val onTouchDropOff = View.OnTouchListener { v, event ->
        if (event.action == MotionEvent.ACTION_UP) {
            // A release within the right-hand drawable's width from the field's right edge clears
            // the text and consumes the event. compoundDrawables[2] is the right drawable and must
            // be set.
            if (event.rawX >= etDropOffLocation.right - etDropOffLocation.compoundDrawables[2].bounds.width()) {
                etDropOffLocation.setText("")
                return@OnTouchListener true
            }
        }
        // Other touches are not consumed, so normal focus and cursor handling still happen.
        false
    }

    private val focusChangeDropOff = View.OnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            ivDropOff.setImageDrawable(resources.getDrawable(R.drawable.ic_location))
            customCurrentLocation.visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 111 matches the request started from ivSaveAddress; other codes or a cancelled result
        // are passed on unchanged.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            val extra = data!!.extras!!
            getLatLngFromSearch(extra.getString("dropOff")!!)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Closing goes through ActivityNav instead of the default back handling, and onComplete
        // relies on this to finish after saving.
        ActivityNav.getInstance()!!.killActivity(this)
    }
}
