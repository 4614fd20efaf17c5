/*
 * Pairs a string value with a Long offset, held as an immutable value.
 */
package com.app.bestride.model

data class Term(
    val offset: Long,
    val value: String
)
