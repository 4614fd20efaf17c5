/*
 * Describes a rectangle by its northeast and southwest Location corners, held as an immutable
 * value.
 */
package com.app.bestride.model

data class Viewport(
    val northeast: Location,
    val southwest: Location
)
