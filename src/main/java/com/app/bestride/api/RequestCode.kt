/*
 * Tags each server request with the class its reply is read as, so ResponseManager.parse can pick
 * a branch by constant and pass that class to Gson. Constants for list replies hold an array
 * class, such as Array<Faq>, which Gson fills from a JSON array. Some branches take a raw JSON
 * value or keep the response string, as for LOGIN or LOGOUT, and for those codes parse does not
 * read the class.
 */
package com.app.bestride.api

import com.app.bestride.loginhelper.User
import com.app.bestride.model.Cards
import com.app.bestride.model.Faq
import com.app.bestride.model.Fares
import com.app.bestride.model.History
import com.app.bestride.model.RecentAddress
import com.app.bestride.model.SubscriptionV2
import com.app.bestride.model.TermsAndPolicy

import java.lang.reflect.Type

import org.json.JSONObject

enum class RequestCode {

    LOGIN(User::class.java),
    REGISTER(User::class.java),
    TERMS_AND_POLICY(Array<TermsAndPolicy>::class.java),
    GET_FAQ(Array<Faq>::class.java),
    VERIFY_OTP(User::class.java),
    RESEND_OTP(Int::class.java),
    FORGOT_PASSWORD(String::class.java),
    EDIT_PROFILE(User::class.java),
    VERIFY_MOBILE_EMAIL(User::class.java),
    CHANGE_MOBILE(User::class.java),
    CHANGE_EMAIL(User::class.java),
    CHANGE_PASSWORD(String::class.java),
    ADD_ADDRESS(User::class.java),
    DELETE_ADDRESS(User::class.java),
    RECENT_ADDRESS(Array<RecentAddress>::class.java),
    ADD_CARD_DETAILS(Cards::class.java),
    GET_CARD_DETAILS(Array<Cards>::class.java),
    DEFAULT_CARD_DETAILS(Array<Cards>::class.java),
    SET_AS_DEFAULT_CARD(Array<Cards>::class.java),
    REMOVE_CARD(Array<Cards>::class.java),
    RIDE_HISTORY(History::class.java),
    SUBSCRIPTION_PLAN(SubscriptionV2::class.java),
    ADD_USER_SEARCHES(JSONObject::class.java),
    EDIT_USER_SEARCHES(String::class.java),
    PAYMENT(User::class.java),
    GET_USER_PROFILE(User::class.java),
    LOGOUT(String::class.java),
    FARES(Array<Fares>::class.java);

    var localClass: Class<*>? = null
        private set

    private var localType: Type? = null

    /**
     * Kotlin picks this overload for every constant listed above, because a Class argument matches
     * Class<*> more closely than Type, so localType stays null for them.
     */
    constructor(localClass: Class<*>) {
        this.localClass = localClass
    }

    constructor(localType: Type) {
        this.localType = localType
        localClass = localType.javaClass
    }
}
