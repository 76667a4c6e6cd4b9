/*
 * Holds a required QR token and an optional reservation token under snake_case JSON keys.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KioskValidationRequest(
    @Json(name = "qr_token") val qrToken: String,
    @Json(name = "reservation_token") val reservationToken: String? = null
)
