/*
 * Holds the parsed verification reply, with every field nullable and defaulting to null, so any
 * key may be absent. Two pairs of fields take differently named tokens and attempt counts.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyWhatsappOtpResponse(
    @Json(name = "mobile") val mobile: String? = null,
    @Json(name = "whatsapp_verified") val whatsappVerified: Boolean? = null,
    @Json(name = "verification_token") val verificationToken: String? = null,
    @Json(name = "whatsapp_verification_token") val whatsappVerificationToken: String? = null,
    @Json(name = "token") val token: String? = null,
    @Json(name = "remaining_attempts") val remainingAttempts: Int? = null,
    @Json(name = "attempts_remaining") val attemptsRemaining: Int? = null
)
