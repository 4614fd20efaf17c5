/*
 * Holds a drop point with a title, location text, coordinates and a type string; every field can
 * be reassigned.
 */
package com.app.bestride.model

class RecentAddress(
    var drop_title: String,
    var drop_location: String,
    var drop_latitude: Double,
    var drop_longitude: Double,
    var type: String
)
