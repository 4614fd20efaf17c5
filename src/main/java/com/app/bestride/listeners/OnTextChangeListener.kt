/*
 * Callback passing one Boolean flag, isVisible, when some text changes.
 */
package com.app.bestride.listeners

interface OnTextChangeListener {
    fun onTextChange(isVisible: Boolean)
}
