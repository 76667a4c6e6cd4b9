/*
 * Moshi-serialized request body with a required job token and an optional order id.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CashfreeLaunchRequest(
    @Json(name = "job_token") val jobToken: String,
    @Json(name = "order_id") val orderId: String? = null
)
