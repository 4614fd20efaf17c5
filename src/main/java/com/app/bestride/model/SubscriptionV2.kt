/*
 * Groups a list of plan records under one header string; it is Serializable, and so is each listed
 * plan.
 */
package com.app.bestride.model

import java.io.Serializable

data class SubscriptionV2(val planList: List<SubScriptionPlanModel>,val planHeader:String) : Serializable
