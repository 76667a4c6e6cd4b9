/*
 * Holds the request body: mobile and email are required strings, while the other six fields may be
 * left out and then default to null. Each @Json annotation gives its field's snake_case JSON key.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SendWhatsappOtpRequest(
    @Json(name = "mobile") val mobile: String,
    @Json(name = "email") val email: String,
    @Json(name = "email_verification_token") val emailVerificationToken: String? = null,
    @Json(name = "verification_token") val verificationToken: String? = null,
    @Json(name = "email_token") val emailToken: String? = null,
    @Json(name = "otp_id") val otpId: Int? = null,
    @Json(name = "name") val name: String? = null,
    @Json(name = "enrollment") val enrollment: String? = null
)
