/*
 * Holds a CSRF token that may arrive under either key, preferring a non-blank csrf, then a
 * non-blank csrf_token, else null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CsrfTokenData(
    @Json(name = "csrf") val csrf: String? = null,
    @Json(name = "csrf_token") val csrfToken: String? = null
) {
    fun getEffectiveToken(): String? {
        return if (!csrf.isNullOrBlank()) csrf else if (!csrfToken.isNullOrBlank()) csrfToken else null
    }
}
