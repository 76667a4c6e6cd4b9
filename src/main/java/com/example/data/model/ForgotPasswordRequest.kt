package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// Forgot Password
@JsonClass(generateAdapter = true)
data class ForgotPasswordRequest(
    @Json(name = "email") val email: String
)
