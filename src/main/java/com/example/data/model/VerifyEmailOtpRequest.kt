/*
 * Holds the email, optional mobile, optional otp_id and otp code as a JSON object; mobile and
 * otpId default to null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyEmailOtpRequest(
    @Json(name = "email") val email: String,
    @Json(name = "mobile") val mobile: String? = null,
    @Json(name = "otp_id") val otpId: Int? = null,
    @Json(name = "otp") val otp: String
)
