/*
 * Holds kiosk code-start data. When the JSON omits them, expiry defaults to 60 and status to
 * "code_waiting_code".
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KioskBeginCodeData(
    @Json(name = "qr_token")
    val qrToken: String? = null,
    @Json(name = "reservation_token")
    val reservationToken: String? = null,
    @Json(name = "expires_in")
    val expiresIn: Int? = 60,
    @Json(name = "status")
    val status: String? = "code_waiting_code",
)
