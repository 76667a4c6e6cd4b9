/*
 * Decodes email, masked_email and the integer otp_id, expires_in, cooldown and resend_after
 * values. Every property is nullable and defaults to null, so any of these keys may be absent.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SendEmailOtpResponse(
    @Json(name = "email")
    val email: String? = null,
    @Json(name = "masked_email")
    val maskedEmail: String? = null,
    @Json(name = "otp_id")
    val otpId: Int? = null,
    @Json(name = "expires_in")
    val expiresIn: Int? = null,
    @Json(name = "cooldown")
    val cooldown: Int? = null,
    @Json(name = "resend_after")
    val resendAfter: Int? = null,
)
