/*
 * Request body holding only the required job token, serialized as job_token.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CashfreeOrderRequest(
    @Json(name = "job_token") val jobToken: String
)
