/*
 * Price-calculation request serialized under snake_case JSON keys; every property except jobToken
 * has a default, so only job_token must be supplied.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PriceCalculationRequest(
    @Json(name = "job_token") val jobToken: String,
    @Json(name = "paper") val paper: String = "A4",
    @Json(name = "mode") val mode: String = "bw",
    @Json(name = "sides") val sides: String = "single",
    @Json(name = "copies") val copies: Int = 1
)
