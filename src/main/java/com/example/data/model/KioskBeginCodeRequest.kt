/*
 * Moshi model for a begin-code request, with a required token and an optional r that defaults to
 * null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KioskBeginCodeRequest(
    @Json(name = "token") val token: String,
    @Json(name = "r") val r: String? = null
)
