package com.app.bestride.model

/**
 * The `geometry` of a geocode result: the point and the area around it.
 */
data class Geometry(
    val location: Location,
    val location_type: String,
    val viewport: Viewport
)
