/*
 * Describes a saved payment card that Gson maps from the JSON keys in its annotations, so
 * card_number carries the last4 value.
 */
package com.app.bestride.model

import com.google.gson.annotations.SerializedName

data class Cards(
    val id:Int,
    @SerializedName("last4")
    val card_number:String,
    @SerializedName("cardHolderName")
    val card_holder:String,
    @SerializedName("expiryDate")
    val expiry_date:String,
    @SerializedName("cardType")
    val card_type:String,
    val cardToken:String,
    @SerializedName("cardDefault")
    val isDefault:Int
)
