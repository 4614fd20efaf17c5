/*
 * Callback receiving the Int position of the item that was clicked.
 */
package com.app.bestride.listeners

interface OnItemClickListener {
    fun onItemClick(position: Int)
}
