package com.app.bestride.model

/**
 * A point as the Google web services send it, in degrees.
 */
data class Location(val lat: Double, val lng: Double)
