/*
 * Models a loosely shaped profile reply in which each fact may arrive under either of two JSON
 * keys; the helpers merge each pair, preferring the first key.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserProfileResponse(
    @Json(name = "status") val status: String? = null,
    @Json(name = "success") val success: Boolean? = null,
    @Json(name = "ok") val ok: Boolean? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "error") val error: String? = null,
    @Json(name = "csrf_token") val csrfToken: String? = null,
    @Json(name = "csrf") val csrfAlias: String? = null,
    @Json(name = "user") val user: User? = null,
    @Json(name = "data") val data: User? = null
) {
    fun getConfirmedUser(): User? = user ?: data

    fun getEffectiveCsrfToken(): String? {
        // Blank values count as absent, so a blank csrf_token yields the csrf value instead.
        return csrfToken?.takeIf { it.isNotBlank() } ?: csrfAlias?.takeIf { it.isNotBlank() }
    }

    fun isSuccess(): Boolean {
        // Any present user object means success, even if both flags are false.
        return success == true || ok == true || user != null || data != null
    }

    fun getDisplayMessage(): String {
        return message ?: error ?: ""
    }
}
