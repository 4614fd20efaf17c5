/*
 * Callback for the menu's position as it changes.
 */
package com.app.bestride.navigationdrawer.call

interface DragListener {
    /** Menu position from 0 (closed) to 1 (open), on every step of a drag or animation. */
    fun onDrag(progress: Float)
}
