/*
 * Runs one place-autocomplete request per settled input. It reads Home's `input`, records it in
 * `lastSearch`, sends a Volley GET to the Places Autocomplete endpoint, and hands the JSON back to
 * Home's parseSearchResponse together with the input it was made for.
 */
package com.app.bestride.activity

import android.net.Uri
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.app.bestride.ApplicationLoader
import com.app.bestride.R
import org.json.JSONObject

/**
 * Home's debounced place search: asks the Places Autocomplete API for the current `input` unless
 * it was the last one searched. It clears `runnable` first, so the next keystroke can schedule
 * another search.
 */
class GoogleSearchPlacesRunnable(private val activity: HomeActivity) : Runnable {
    override fun run() {
        activity.runnable = null
        val input = activity.input
        if (input == activity.lastSearch) return
        // This is recorded before the request is sent, so a failed request for the same text is
        // not repeated until the input changes.
        activity.lastSearch = input

        val url = "${activity.getString(R.string.google_api_url)}/maps/api/place/autocomplete/json?key=YOUR_GOOGLE_API_KEY" +
                "&input=" + Uri.encode(input) + "&sensor=true"
        Log.e("url", " :$url")
        val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, url, JSONObject(),
            Response.Listener { response -> activity.parseSearchResponse(response, input) },
            Response.ErrorListener { error -> Log.e("error", " :$error") })
        ApplicationLoader.appInstance.getRequestQueue()!!.add(jsonObjectRequest)
    }
}
