package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Request body for connecting to a kiosk.
 *
 * @param token The connection token
 * @param r Optional value sent as the `r` field
 */
@JsonClass(generateAdapter = true)
data class KioskConnectRequest(
    @Json(name = "token") val token: String,
    @Json(name = "r") val r: String? = null
)
