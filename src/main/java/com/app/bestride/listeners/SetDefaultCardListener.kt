/*
 * Callback handing over the Cards object that should become the default card.
 */
package com.app.bestride.listeners

import com.app.bestride.model.Cards

interface SetDefaultCardListener {
    fun setDefaultCard(mCard: Cards)
}
