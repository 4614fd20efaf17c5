/*
 * Holds one saved search: pickup and drop points with titles, text and coordinates, plus provider,
 * car type, route image, search type, price and creation time.
 */
package com.app.bestride.model

import java.io.Serializable

/**
 * Implements Serializable, so a whole record can go through Java serialization.
 */
data class SearchHistory(
    val id: Int,
    val provider: String,
    val car_type: String,
    val pickup_title: String,
    val pickup_location: String,
    val pickup_latitude: Double,
    val pickup_longitude: Double,
    val drop_title: String,
    val drop_location: String,
    val drop_latitude: Double,
    val drop_longitude: Double,
    val route_image: String,
    val search_type: String,
    val price: String,
    val createdAt: String,
): Serializable
