/*
 * Holds the response body as five optional fields, each null when its key is absent. Each @Json
 * annotation maps its field to a snake_case JSON key.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SendWhatsappOtpResponse(
    @Json(name = "mobile") val mobile: String? = null,
    @Json(name = "otp_id") val otpId: Int? = null,
    @Json(name = "expires_in") val expiresIn: Int? = null,
    @Json(name = "cooldown") val cooldown: Int? = null,
    @Json(name = "channel") val channel: String? = null
)
