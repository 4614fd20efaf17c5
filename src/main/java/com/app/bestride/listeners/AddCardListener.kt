/*
 * Callback fired after a card is added, saying whether a dialog should follow.
 */
package com.app.bestride.listeners

interface AddCardListener {
    fun onCardAdded(isDialogRequired: Boolean)
}
