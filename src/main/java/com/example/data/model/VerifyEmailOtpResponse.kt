/*
 * Every property is nullable with a null default, so any subset of these seven keys, including an
 * empty object, builds an instance.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyEmailOtpResponse(
    @Json(name = "email") val email: String? = null,
    @Json(name = "email_verified") val emailVerified: Boolean? = null,
    @Json(name = "verification_token") val verificationToken: String? = null,
    @Json(name = "email_verification_token") val emailVerificationToken: String? = null,
    @Json(name = "token") val token: String? = null,
    @Json(name = "remaining_attempts") val remainingAttempts: Int? = null,
    @Json(name = "attempts_remaining") val attemptsRemaining: Int? = null
)
