/*
 * Send-OTP reply whose fields are all nullable and default to null when their JSON key is absent.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SendOtpResponse(
    @Json(name = "otp_id") val otpId: Int? = null,
    @Json(name = "masked_email") val maskedEmail: String? = null,
    @Json(name = "expires_in") val expiresIn: Int? = null,
    @Json(name = "resend_after") val resendAfter: Int? = null
)
