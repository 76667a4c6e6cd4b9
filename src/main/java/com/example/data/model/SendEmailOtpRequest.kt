/*
 * Request body with a required email and an optional name and mobile that default to null and may
 * be left out of the JSON.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SendEmailOtpRequest(
    @Json(name = "email")
    val email: String,
    @Json(name = "name")
    val name: String? = null,
    @Json(name = "mobile")
    val mobile: String? = null,
)
