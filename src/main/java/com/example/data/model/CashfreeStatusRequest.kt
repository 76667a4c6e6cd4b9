/*
 * Carries three optional string identifiers, each null by default and mapped to its snake_case
 * JSON key.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CashfreeStatusRequest(
    @Json(name = "order_id") val orderId: String? = null,
    @Json(name = "job_token") val jobToken: String? = null,
    @Json(name = "payment_session_id") val paymentSessionId: String? = null
)
