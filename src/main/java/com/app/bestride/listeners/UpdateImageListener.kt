/*
 * No-argument callback signalling that the profile image has been updated.
 */
package com.app.bestride.listeners

interface UpdateImageListener {
    fun onUpdateImageProfile()
}
