/*
 * Holds one question and answer with an id, made Java Serializable.
 */
package com.app.bestride.model

import java.io.Serializable

data class Faq(
    val id:Int,
    val question:String,
    val answer:String
):Serializable
