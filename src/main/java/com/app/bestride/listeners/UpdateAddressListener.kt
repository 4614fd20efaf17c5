/*
 * No-argument callback signalling that an address has been updated.
 */
package com.app.bestride.listeners

interface UpdateAddressListener {
    fun onUpdateAddress()
}
