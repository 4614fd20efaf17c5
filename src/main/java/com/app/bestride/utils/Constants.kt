/*
 * String keys the screens share: a backend step value and an intent extra name.
 */
package com.app.bestride.utils

object Constants {
    /** The backend's `register_step` once the user's sign-up code is verified. */
    const val USER_STATUS_FINISH = "finish"
    /** Boolean extra: the screen was opened from the side menu. */
    const val IS_FROM_SIDEMENU = "isFromSideMenu"
}
