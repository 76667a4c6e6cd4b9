/*
 * Request body with a required email and OTP, serialized by Moshi under the keys email and otp.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyResetOtpRequest(
    @Json(name = "email")               val email: String,
    @Json(name = "otp")                 val otp: String
)
