/*
 * Request body for checking a WhatsApp OTP: mobile and otp are required, while the otp ID, email
 * and both verification tokens are optional and default to null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyWhatsappOtpRequest(
    @Json(name = "mobile") val mobile: String,
    @Json(name = "otp")    val otp: String,
    @Json(name = "otp_id") val otpId: Int? = null,
    @Json(name = "email")  val email: String? = null,
    @Json(name = "email_verification_token") val emailVerificationToken: String? = null,
    @Json(name = "verification_token") val verificationToken: String? = null
)
