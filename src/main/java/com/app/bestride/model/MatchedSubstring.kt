package com.app.bestride.model

/**
 * The part of a text that matched the typed input: `length` characters from `offset`.
 */
data class MatchedSubstring(val length: Int, val offset: Int)
