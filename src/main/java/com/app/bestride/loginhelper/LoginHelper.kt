/*
 * Keeps one user record as a JSON string under a single preferences key and reads it back.
 * saveLogin writes the record, either serialized with Gson or as a JSONObject's text, and
 * getLoginData parses it into the class of a given default object. Every typed getter goes through
 * userObject, which re-reads and re-parses the whole record. Every setter reads the record,
 * changes one field and saves the whole object again. checkLogin treats any non-empty stored
 * string as logged in, and logout deletes the key.
 */
package com.app.bestride.loginhelper

import com.app.bestride.model.UserAddresses
import com.google.gson.GsonBuilder
import org.qualario.commonlibrary.utils.SharedPreferance
import org.json.JSONObject

class LoginHelper {
    private val USER_OBJECT = "USER_OBJECT_LIBRARY"

    companion object {
        private var instance: LoginHelper? = null

        fun getInstance(): LoginHelper {
            if (instance == null) {
                instance = LoginHelper()
            }
            return instance!!
        }
    }

    /**
     * serializeNulls writes null properties as explicit JSON nulls instead of dropping them.
     */
    fun saveLogin(value: Any) {
        val gson = GsonBuilder().enableComplexMapKeySerialization()
            .serializeNulls().setPrettyPrinting().create()
        var jsondata = gson.toJson(value)
        // Strip the newlines and tabs added by pretty printing
        jsondata = jsondata.replace("[\n\t]".toRegex(), "")
        SharedPreferance.setValue(USER_OBJECT, jsondata)
    }

    /**
     * The text is stored as is, so its keys must match UserBaseModel's serialized names for the
     * getters to read them back.
     */
    fun saveLogin(value: JSONObject) {
        SharedPreferance.setValue(USER_OBJECT, value.toString())
    }

    /**
     * The argument is both the type token and the fallback. With nothing stored, the empty-string
     * default makes this return the argument unchanged. Otherwise it returns a new instance parsed
     * into the argument's runtime class. For example, getLoginData(UserBaseModel()) with no login
     * returns that blank model, with userId 0 and isExpiry -1.
     */
    fun getLoginData(value: Any): Any {
        val gson = GsonBuilder().enableComplexMapKeySerialization()
            .serializeNulls().setPrettyPrinting().create()
        val login = SharedPreferance.getValue(USER_OBJECT,"") as String
        var user = value
        if (login.isNotEmpty()) {
            user = gson.fromJson(login, value.javaClass)
        }
        return user
    }

    /**
     * Only checks that something is stored; it does not check that the text parses.
     */
    fun checkLogin(): Boolean {
        val obj = SharedPreferance.getValue(USER_OBJECT,"") as String
        return obj.isNotEmpty()
    }

    fun logout() {
        SharedPreferance.deletePreference(USER_OBJECT)
    }

    /**
     * Each access parses a fresh copy, so changing the returned object is not stored until it is
     * passed to saveLogin.
     */
    val userObject: UserBaseModel
        get() = getLoginData(UserBaseModel()) as UserBaseModel

    val userId: Int
        get() = userObject.userId

    val registerStep: String
        get() = userObject.registerStep

    fun setPlanType(planType: String){
        val mUser = userObject
        mUser.planType = planType
        saveLogin(mUser)
    }

    fun getPlanType(): String {
        return userObject.planType
    }

    fun getAvailableSearches(): Int {
        return userObject.availble_searches
    }

    fun setAvailableSearches(remainingSearchs: Int){
        val mUser = userObject
        mUser.availble_searches = remainingSearchs
        saveLogin(mUser)
    }

    fun getFreeSearches(): Int {
        return userObject.free_searches
    }

    fun setFreeSearches(remainingSearchs: Int){
        val mUser = userObject
        mUser.free_searches = remainingSearchs
        saveLogin(mUser)
    }

    fun setIsExpiry(isExpiry: Int){
        val mUser = userObject
        mUser.isExpiry = isExpiry
        saveLogin(mUser)
    }

    fun getIsExpiry(): Int {
        return userObject.isExpiry
    }

    fun setIsRegisteredCard(isRegisteredCard: Int){
        val mUser = userObject
        mUser.isRegisteredCard = isRegisteredCard
        saveLogin(mUser)
    }

    fun getIsRegisteredCard(): Int {
        return userObject.isRegisteredCard
    }

    fun getFirstName(): String {
        return userObject.firstName
    }

    fun getLastName(): String {
        return userObject.lastName
    }

    /**
     * A non-empty name wins. Otherwise the first and last names are joined with a space, so "Ann"
     * and "Lee" give "Ann Lee", and two empty names give " ".
     */
    fun getFullName(): String {
        val user = userObject
        return if(userObject.name != "") user.name else user.firstName + " " + user.lastName
    }

    val emailId: String get() {
        return userObject.emailId
    }

    fun getMobileNo(): String {
        return userObject.mobileNo
    }

    /**
     * Returns mobileNo alone; the country code is read separately through getCountryCode.
     */
    val mobileWithCountry: String get() {
        return (userObject.mobileNo)
    }

    fun getCountryCode(): String {
        return userObject.countryCode
    }

    fun profileImage(): String {
        return userObject.profileImage
    }

    fun isMobileVerify(): Int {
        return userObject.isMobileVerify
    }

    fun isEmailVerify(): Int {
        return userObject.isEmailVerify
    }
    val addresses: List<UserAddresses> get() {
        return userObject.addresses
    }
    val inviteCode: String get() {
        return userObject.inviteCode
    }
    fun getIsShowRenewPlan(): Int{
        return userObject.isShowRenewPopup
    }
    fun getShareMessage(): String{
        return userObject.shareMsg
    }
}
