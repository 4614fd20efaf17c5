/*
 * Holds a fare row with every value, including prices and capacity, kept as mutable strings.
 */
package com.app.bestride.model

import java.io.Serializable

data class Fares(
    var provider:String,
    var carType:String,
    var category:String,
    var totalPayable:String,
    var passanger:String,
    var showPrice:String,
    var passangerCapacity:String,
    var type:String
):Serializable
