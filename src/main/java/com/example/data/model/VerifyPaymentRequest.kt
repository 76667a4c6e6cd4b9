/*
 * Carries the order and payment session to verify as a JSON body with snake_case keys, and sends
 * SUCCESS as txStatus when none is given.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyPaymentRequest(
    @Json(name = "order_id") val orderId: String,
    @Json(name = "payment_session_id") val paymentSessionId: String? = null,
    @Json(name = "tx_status") val txStatus: String = "SUCCESS",
    @Json(name = "purpose") val purpose: String
)
