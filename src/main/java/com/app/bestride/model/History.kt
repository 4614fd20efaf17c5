package com.app.bestride.model

/**
 * `result.history` of getUserAllHistory: the searches made and the plans paid for.
 */
data class History(
    val tripsHistory: List<SearchHistory>,
    val paymentHistory: List<PaymentHistory>
)
