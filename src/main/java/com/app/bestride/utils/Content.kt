package com.app.bestride.utils

/**
 * What a screen was opened for, passed as an extra: the address to add (AddAddressActivity) or
 * where the card screen was reached from (AddCreditCardActivity).
 */
enum class Content {
    ADD_HOME,
    ADD_WORK,
    IS_FROM_PAYMENT,
    IS_FROM_OTHER
}
