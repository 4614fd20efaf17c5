/*
 * Callback asking the implementer to dismiss a dialog; it takes no arguments.
 */
package com.app.bestride.listeners

interface DialogDismissListener {
    fun dismissDialog()
}
