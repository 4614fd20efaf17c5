/*
 * Callback carrying the new email as a String after an update.
 */
package com.app.bestride.listeners

interface UpdateEmailListener {
    fun onUpdateEmail(value:String)
}
