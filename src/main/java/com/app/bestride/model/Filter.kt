package com.app.bestride.model

/**
 * One filter chip: a provider, a seating capacity or a car type, and whether it is chosen.
 */
data class Filter(val name: String, var isSelected: Boolean)
