/*
 * No-argument callback invoked to signal that a menu has opened.
 */
package com.app.bestride.listeners

interface MenuOpenListener {
    fun menuOpen()
}
