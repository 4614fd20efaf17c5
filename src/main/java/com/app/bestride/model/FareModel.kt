/*
 * Holds the rates and limits for one provider's car type; provider, carType, category, passanger
 * and both totals stay mutable.
 */
package com.app.bestride.model

import java.io.Serializable

data class FareModel(var provider:String, var carType:String, var category:String
                , val stdRate:Double, val perKm:Double, val perMin:Double,
                     val minFare:Double, val overCharge:Double,
                     val overKm:Int, val taxes:Double, var totalCharges:Double,
                     var totalPayable:Int, var passanger:String):Serializable
