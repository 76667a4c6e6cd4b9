/*
 * Holds a required password plus optional mobile, identifier and email fields, each under the JSON
 * key of the same name.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginRequest(
    @Json(name = "mobile") val mobile: String? = null,
    @Json(name = "identifier") val identifier: String? = null,
    @Json(name = "email") val email: String? = null,
    @Json(name = "password") val password: String
)
