/*
 * Moshi model for a claim request, with a required qrToken and printCode and an optional
 * reservationToken that defaults to null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KioskClaimRequest(
    @Json(name = "qr_token") val qrToken: String,
    @Json(name = "print_code") val printCode: String,
    @Json(name = "reservation_token") val reservationToken: String? = null
)
