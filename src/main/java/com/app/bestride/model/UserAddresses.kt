/*
 * Saved address with an id, a type label, the address text and its coordinates as doubles.
 */
package com.app.bestride.model

data class UserAddresses(
    val id: Int,
    val type: String,
    val address: String,
    val latitude: Double,
    val longitude: Double
)
