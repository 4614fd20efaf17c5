/*
 * Immutable plan record whose price and type are kept as strings rather than numbers;
 * Serializable, so instances can go through Java serialization.
 */
package com.app.bestride.model

import java.io.Serializable

data class SubScriptionPlanModel(
    val subcriptionPlanPrice: String,
    val planName: String,
    val subcriptionPlanType: String,
    val planDescription: String,
    val description: String
) : Serializable
