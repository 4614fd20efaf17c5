/*
 * Callbacks that bracket each movement of the menu: a start, then an end once it settles.
 */
package com.app.bestride.navigationdrawer.call

interface DragStateListener {
    /** The menu starts moving (a drag, or an open/close animation). */
    fun onDragStart()

    /** The menu has settled, open or closed. */
    fun onDragEnd(isMenuOpened: Boolean)
}
