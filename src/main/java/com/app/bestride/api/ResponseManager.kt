/*
 * Turns a raw server reply into the object a caller gets for a given RequestCode. parse reads the
 * top-level "result" object and then picks a branch by code. User-related codes return the nested
 * "user" JSONObject as is, while list codes decode a named array with Gson into
 * requestCode.localClass and wrap it as a List. A few codes return an int, the whole result or one
 * decoded object, and codes with an empty branch return the original response string.
 */
package com.app.bestride.api

import com.google.gson.Gson

import java.util.Arrays

import org.json.JSONException
import org.json.JSONObject

object ResponseManager {


    /**
     * Throws JSONException when the response is not a JSON object or has no object under "result",
     * and also when a branch's key is missing or holds the wrong kind of value.
     */
    @Throws(JSONException::class)
    fun parse(requestCode: RequestCode, response: String, gson: Gson): Any {
        // Starts as the raw text, so codes that assign nothing below, such as LOGOUT, return it
        // unchanged.
        var responseObject: Any = response

        val jsonObject = JSONObject(response).getJSONObject("result")

        when (requestCode) {
            RequestCode.LOGIN -> responseObject = jsonObject.getJSONObject("user")
            RequestCode.REGISTER -> responseObject = jsonObject.getJSONObject("user")
            RequestCode.TERMS_AND_POLICY, RequestCode.GET_FAQ -> {
                val objects = gson.fromJson(
                    jsonObject.getJSONArray("data").toString(),
                    requestCode.localClass
                )
                // Gson returns a typed array, and the cast to Array<Any> holds because JVM arrays
                // are covariant. Arrays.asList then gives a fixed-size list backed by that array,
                // so add or remove on it throws. An empty "data" array gives an empty list.
                responseObject = Arrays.asList(*objects as Array<Any>)
            }
            RequestCode.VERIFY_OTP -> responseObject = jsonObject.getJSONObject("user")
            // A result of {"otp": 1234} makes this return the Int 1234.
            RequestCode.RESEND_OTP -> responseObject = jsonObject.getInt("otp")
            RequestCode.EDIT_PROFILE -> responseObject = jsonObject.getJSONObject("user")
            RequestCode.VERIFY_MOBILE_EMAIL -> responseObject = jsonObject.getJSONObject("user")
            RequestCode.CHANGE_MOBILE -> responseObject = jsonObject.getJSONObject("user")
            RequestCode.CHANGE_EMAIL -> responseObject = jsonObject.getJSONObject("user")
            RequestCode.ADD_ADDRESS -> responseObject = jsonObject.getJSONObject("user")
            RequestCode.DELETE_ADDRESS -> responseObject = jsonObject.getJSONObject("user")
            RequestCode.RECENT_ADDRESS -> {
                val recentAddresses = gson.fromJson(
                    jsonObject.getJSONArray("recentAddress").toString(),
                    requestCode.localClass
                )
                responseObject = Arrays.asList(*recentAddresses as Array<Any>)
            }
            RequestCode.ADD_CARD_DETAILS -> responseObject = gson.fromJson(
                jsonObject.getJSONObject("card").toString(),
                requestCode.localClass
            )
            RequestCode.GET_CARD_DETAILS -> {
                val userCards = gson.fromJson(
                    jsonObject.getJSONArray("cards").toString(),
                    requestCode.localClass
                )
                responseObject = Arrays.asList(*userCards as Array<Any>)
            }
            // The default-card, set-default and remove-card branches all read the same "cards"
            // array, so each returns a list holding every card in that array.
            RequestCode.DEFAULT_CARD_DETAILS -> {
                val defaultUserCard = gson.fromJson(
                    jsonObject.getJSONArray("cards").toString(),
                    requestCode.localClass
                )
                responseObject = Arrays.asList(*defaultUserCard as Array<Any>)
            }
            RequestCode.SET_AS_DEFAULT_CARD -> {
                val setCardAsDefault = gson.fromJson(
                    jsonObject.getJSONArray("cards").toString(),
                    requestCode.localClass
                )
                responseObject = Arrays.asList(*setCardAsDefault as Array<Any>)
            }
            RequestCode.REMOVE_CARD -> {
                val removeCards = gson.fromJson(
                    jsonObject.getJSONArray("cards").toString(),
                    requestCode.localClass
                )
                responseObject = Arrays.asList(*removeCards as Array<Any>)
            }
            // History is decoded from a single "history" object, not an array, so the result is
            // one History instance.
            RequestCode.RIDE_HISTORY -> responseObject = gson.fromJson(
                jsonObject.getJSONObject("history").toString(),
                requestCode.localClass
            )
            // Returns the whole "result" JSONObject rather than a value under a nested key.
            RequestCode.ADD_USER_SEARCHES -> responseObject = jsonObject
            // Decodes the entire result object, so SubscriptionV2's fields line up with the
            // top-level keys of "result".
            RequestCode.SUBSCRIPTION_PLAN -> responseObject = gson.fromJson(
                jsonObject.toString(),
                requestCode.localClass
            )
            RequestCode.GET_USER_PROFILE -> responseObject = jsonObject.getJSONObject("user")
            // These codes take nothing from the body, so the caller receives the full response
            // string.
            RequestCode.FORGOT_PASSWORD, RequestCode.CHANGE_PASSWORD, RequestCode.EDIT_USER_SEARCHES, RequestCode.LOGOUT -> {
            }
            RequestCode.PAYMENT -> responseObject = jsonObject.getJSONObject("user")
            RequestCode.FARES -> {
                val fares = gson.fromJson(
                    jsonObject.getJSONArray("fares").toString(),
                    requestCode.localClass
                )
                responseObject = Arrays.asList(*fares as Array<Any>)
            }
        }
        return responseObject
    }
}
