/*
 * Response from the launch call with checkout URL, order id and job token, each optional and
 * defaulting to null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CashfreeLaunchResponse(
    @Json(name = "checkout_url") val checkoutUrl: String? = null,
    @Json(name = "order_id") val orderId: String? = null,
    @Json(name = "job_token") val jobToken: String? = null
)
