package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// Reset Password
@JsonClass(generateAdapter = true)
data class ResetPasswordRequest(
    @Json(name = "email") val email: String,
    @Json(name = "otp") val otp: String,
    @Json(name = "new_password") val newPassword: String,
    @Json(name = "confirm_password") val confirmPassword: String
)
