/*
 * Holds an order reply where order_id and payment_session_id are required, order_status falls back
 * to ACTIVE, and every other field may be absent or null. orderAmount and displayAmount are body
 * properties, so the JSON adapter neither reads nor writes them.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CashfreeOrderResponse(
    @Json(name = "order_id") val orderId: String,
    @Json(name = "payment_session_id") val paymentSessionId: String,
    @Json(name = "job_token") val jobToken: String? = null,
    @Json(name = "order_token") val orderToken: String? = null,
    @Json(name = "order_status") val orderStatus: String = "ACTIVE",
    @Json(name = "order_amount") val orderAmountAlias: Double? = null,
    @Json(name = "amount") val amount: Double? = null,
    @Json(name = "formatted_amount") val formattedAmount: String? = null,
    @Json(name = "checkout_mode") val checkoutMode: String? = null,
    @Json(name = "environment") val environment: String? = null,
    @Json(name = "checkout_url") val checkoutUrl: String? = null,
    @Json(name = "already_paid") val alreadyPaid: Boolean? = null,
    @Json(name = "reused") val reused: Boolean? = null
) {
    /**
     * A non-null amount wins even at 0.0, then a positive order_amount, else 0.0; for example,
     * amount null with order_amount 250.0 gives 250.0, and order_amount -5.0 gives 0.0.
     */
    val orderAmount: Double get() = amount ?: orderAmountAlias?.takeIf { it > 0.0 } ?: 0.0
    
    val displayAmount: Double get() = orderAmount
}
