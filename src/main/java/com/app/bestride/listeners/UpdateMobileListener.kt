/*
 * Callback carrying the new mobile number as a String after an update.
 */
package com.app.bestride.listeners

interface UpdateMobileListener {
    fun onUpdateMobile(value:String)
}
