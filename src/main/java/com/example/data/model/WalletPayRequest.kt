/*
 * Request body carrying a job token and a csrf string, both required.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WalletPayRequest(
    @Json(name = "job_token") val jobToken: String,
    @Json(name = "csrf")      val csrf: String,
)
