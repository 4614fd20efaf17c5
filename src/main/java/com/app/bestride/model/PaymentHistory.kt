/*
 * Holds one subscription payment record, with plan, expiry and transaction details kept as
 * strings, except for the integer user id.
 */
package com.app.bestride.model

import java.io.Serializable

/**
 * Implements Serializable, so a whole record can go through Java serialization.
 */
data class PaymentHistory(
    val userId: Int,
    val subcriptionPlanPrice: String,
    val planName: String,
    val planDescription: String,
    val subcriptionPlanType: String,
    val expiryDate: String,
    val paymentType: String,
    val paymentStatus: String,
    val transactionId: String,
    val transactionDate: String
): Serializable
