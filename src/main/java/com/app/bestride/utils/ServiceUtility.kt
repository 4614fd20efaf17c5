package com.app.bestride.utils

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.app.bestride.CommonMethods
import com.app.bestride.api.ApiList
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.api.RestClient
import com.google.gson.Gson
import org.json.JSONObject
import org.qualario.commonlibrary.utils.SharedPreferance

/**
 * Keeps the FAQ and the terms and policy on the device, so the help screens need no request.
 */
object ServiceUtility {
    private val gson = Gson()

    /**
     * Fetches both in the background, at most once a day (SplashActivity stores the day under
     * CommonMethods.IS_DIFFERENT_DATE after this call) unless one is not stored yet.
     */
    fun startService(context: Context) {
        val sameDay = SharedPreferance.getValue(CommonMethods.IS_DIFFERENT_DATE, "") ==
                CommonMethods.getCurrentDate()
        fetch(context, sameDay, ApiList.APIs.getFaq, RequestCode.GET_FAQ, CommonMethods.FAQ)
        fetch(
            context, sameDay, ApiList.APIs.getTermAndPolicy, RequestCode.TERMS_AND_POLICY,
            CommonMethods.TERMS_POLICY
        )
    }

    private fun fetch(
        context: Context, sameDay: Boolean, api: ApiList.APIs, requestCode: RequestCode, key: String
    ) {
        if (sameDay && (SharedPreferance.getValue(key, "") as String).isNotEmpty()) return
        RestClient.getInstance().post(
            context, Request.Method.POST, api.url, JSONObject(), object : RequestListener<Any?> {
                override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {
                    SharedPreferance.setValue(key, gson.toJson(returnObject))
                }

                override fun onException(statusCode: Int, error: String, requestCode: RequestCode) {
                    Log.e("ServiceUtility", error)
                }

                override fun onConnectionError(requestCode: RequestCode) {
                }
            }, requestCode
        )
    }

    /**
     * The stored list under `key` as an array of `requestCode`'s class (e.g. Array<Faq>); an empty
     * array when nothing is stored yet.
     */
    fun getData(key: String, requestCode: RequestCode): Any {
        val json = SharedPreferance.getValue(key, "") as String
        return gson.fromJson(if (json.isEmpty()) "[]" else json, requestCode.localClass)
    }
}
