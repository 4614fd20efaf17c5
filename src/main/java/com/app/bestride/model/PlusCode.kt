/*
 * Pairs a compound code with a global code, both as strings.
 */
package com.app.bestride.model

data class PlusCode(
    val compound_code: String,
    val global_code: String,
)
