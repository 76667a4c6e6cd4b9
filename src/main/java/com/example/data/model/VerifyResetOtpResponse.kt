/*
 * Response to a reset OTP check; every field is nullable and defaults to null, so any key may be
 * missing from the JSON.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyResetOtpResponse(
    @Json(name = "email")               val email: String? = null,
    @Json(name = "reset_token")         val resetToken: String? = null,
    @Json(name = "verified")            val verified: Boolean? = null,
    @Json(name = "remaining_attempts")  val remainingAttempts: Int? = null
)
