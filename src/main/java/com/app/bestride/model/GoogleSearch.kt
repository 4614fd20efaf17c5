package com.app.bestride.model

/**
 * One entry of the Places Autocomplete API's `predictions` array.
 */
data class GoogleSearch(
    val description: String,
    val matched_substrings: List<MatchedSubstring>,
    val place_id: String,
    val structured_formatting: StructuredFormatting,
    val terms: List<Term>,
    val types: List<String>
)
