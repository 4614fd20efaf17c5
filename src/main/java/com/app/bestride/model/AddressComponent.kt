/*
 * Holds one address part: its long and short names plus type tags.
 */
package com.app.bestride.model

data class AddressComponent(val long_name:String, val short_name:String, val types:List<String>)
