/*
 * Wraps an API reply carrying a payload of any type T and derives success, message and CSRF token
 * views from its nullable fields.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BaseApiResponse<T>(
    @Json(name = "status")

    val status: String? = null,
    @Json(name = "success")

    val success: Boolean? = null,
    @Json(name = "ok") val ok: Boolean? = null,
    @Json(name = "message")

    val message: String? = null,
    @Json(name = "error")

    val error: String? = null,
    @Json(name = "csrf_token")

    val csrfToken: String? = null,
    @Json(name = "csrf") val csrfAlias: String? = null,
    @Json(name = "data") val data: T? = null,
) {
    /** Prefer `csrf_token`, then `csrf` alias. */
    val effectiveCsrfToken: String?
        get() = csrfToken?.takeIf(String::isNotBlank) ?: csrfAlias?.takeIf(String::isNotBlank)

    /**
     * True when either flag is true; if both are null or false, the result is false.
     */
    val isSuccess: Boolean
        get() = success == true || ok == true

    /**
     * Falls back from message to error, then to an empty string.
     */
    val displayMessage: String
        get() = message ?: error ?: ""
}
