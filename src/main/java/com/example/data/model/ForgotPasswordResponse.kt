/*
 * Holds the forgot-password reply: an email, an expiry number and a reset token, each null unless
 * the JSON supplies it.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ForgotPasswordResponse(
    @Json(name = "email")
    val email: String? = null,
    @Json(name = "expires_in")
    val expiresIn: Int? = null,
    @Json(name = "reset_token")
    val resetToken: String? = null,
)
