/*
 * Request body for registration that Moshi reads and writes under snake_case keys. Name, mobile,
 * email and password are required, and the OTP and token fields default to null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi finds RegisterRequestJsonAdapter for this class through generateAdapter = true.
 */
@JsonClass(generateAdapter = true)
data class RegisterRequest(
    @Json(name = "otp_id") val otpId: Int? = null,
    @Json(name = "verification_token") val verificationToken: String? = null,
    @Json(name = "whatsapp_verification_token") val whatsappVerificationToken: String? = null,
    @Json(name = "name") val name: String,
    @Json(name = "mobile") val mobile: String,
    @Json(name = "email") val email: String,
    @Json(name = "password") val password: String,
    @Json(name = "email_verification_token") val emailVerificationToken: String? = null,
    @Json(name = "email_token") val emailToken: String? = null,
    @Json(name = "whatsapp_token") val whatsappToken: String? = null,
    @Json(name = "otp") val otp: String? = null
)
