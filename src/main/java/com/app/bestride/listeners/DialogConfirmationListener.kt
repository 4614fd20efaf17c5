/*
 * Callbacks for the cancel and confirm buttons of a confirmation dialog.
 */
package com.app.bestride.listeners

interface DialogConfirmationListener {
    fun onCancleClick()
    fun onConfirmClick()
}
