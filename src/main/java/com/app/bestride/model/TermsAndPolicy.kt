/*
 * Serializable immutable record of a text page: numeric id, name, title, slug and content.
 */
package com.app.bestride.model

import java.io.Serializable

data class TermsAndPolicy(
    val id: Int,
    val name: String,
    val title: String,
    val slug: String,
    val content: String
) : Serializable
