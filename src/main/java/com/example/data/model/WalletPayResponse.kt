/*
 * Holds the result of a wallet payment call, with eight fields mapped from snake_case JSON names;
 * every field is nullable and defaults to null, so any of them may be missing from the payload.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WalletPayResponse(
    @Json(name = "job_id") val jobId: String? = null,
    @Json(name = "job_token") val jobToken: String? = null,
    @Json(name = "print_code") val printCode: String? = null,
    @Json(name = "status") val status: String? = null,
    @Json(name = "amount_paid") val amountPaid: Double? = null,
    @Json(name = "new_balance") val newBalance: Double? = null,
    @Json(name = "redirect") val redirect: String? = null,
    @Json(name = "order_id") val orderId: String? = null
)
