package com.app.bestride.model

/**
 * One entry of the Geocoding API's `results` array.
 */
data class Geocode(
    val address_components: List<AddressComponent>,
    val formatted_address: String,
    val geometry: Geometry,
    val place_id: String,
    val types: List<String>
)
