/*
 * Gson-mapped user record that LoginHelper serializes into preferences and parses back. Properties
 * with @SerializedName use those snake-case JSON keys, and the rest use their Kotlin names as
 * keys. The defaults give a blank record for a fresh instance.
 */
package com.app.bestride.loginhelper

import com.app.bestride.model.UserAddresses
import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class UserBaseModel: Serializable{
    @SerializedName("id")
    var userId:Int = 0
    @SerializedName("email")
    var emailId:String = ""
    @SerializedName("first_name")
    var firstName:String = ""
    @SerializedName("last_name")
    var lastName:String = ""
    @SerializedName("mobile_number")
    var mobileNo:String = ""
    @SerializedName("profile_image")
    var profileImage:String = ""
    @SerializedName("country_code")
    var countryCode:String = ""
    var availble_searches: Int = 0
    var free_searches: Int = 0
    var isRegisteredCard: Int = 0
    @SerializedName("is_mobile_verify")
    var isMobileVerify:Int = 0
    @SerializedName("is_email_verify")
    var isEmailVerify:Int = 0
    @SerializedName("address")
    var addresses: List<UserAddresses> = ArrayList()
    @SerializedName("invite_code")
    var inviteCode: String = ""
    var isShowRenewPopup: Int = 0
    var name: String = ""
    var planType: String = ""
    /**
     * Defaults to -1, unlike the other Int fields, which default to 0, so a fresh instance reports
     * -1 until a value is set.
     */
    var isExpiry: Int = -1
    var shareMsg: String = ""
    var expiryDate: String = ""
    /** "verify" until the sign-up code is confirmed, then "finish" (Constants.USER_STATUS_FINISH). */
    @SerializedName("register_step")
    var registerStep: String = ""
}
