/*
 * Holds a main text with its matched substrings and a separate secondary text, kept as plain
 * immutable values.
 */
package com.app.bestride.model

data class StructuredFormatting(
    val main_text: String,
    val main_text_matched_substrings: List<MatchedSubstring>,
    val secondary_text: String
)
