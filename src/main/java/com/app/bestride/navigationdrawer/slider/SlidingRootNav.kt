/*
 * What the activity gets back from SlidingRootNavBuilder.inject.
 */
package com.app.bestride.navigationdrawer.slider

import android.view.View

/** A side menu lying behind the activity's content; built by SlidingRootNavBuilder. */
interface SlidingRootNav {
    /** The root holding the menu and the content: find the menu's views in it. */
    val layout: View
    /**
     * These flags are true only at the exact ends; while the menu is partly open, both are false.
     */
    val isMenuClosed: Boolean
    val isMenuOpened: Boolean
    fun closeMenu()
}
