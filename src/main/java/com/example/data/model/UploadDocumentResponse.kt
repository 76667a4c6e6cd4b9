/*
 * Models an upload reply whose fields all default to null, and derives a success flag and a
 * message from them.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UploadDocumentResponse(
    @Json(name = "status")
    val status: String? = null,
    @Json(name = "success")
    val success: Boolean? = null,
    @Json(name = "ok")
    val ok: Boolean? = null,
    @Json(name = "message")
    val message: String? = null,
    @Json(name = "error")
    val error: String? = null,
    @Json(name = "csrf_token")
    val csrfToken: String? = null,
    @Json(name = "data")
    val data: UploadDocumentData? = null
) {
    /**
     * True if either flag is true or data is present; status is never consulted.
     */
    val isSuccess: Boolean
        get() = success == true || ok == true || data != null
    /**
     * message wins over error; if both are null the result is empty.
     */
    val displayMessage: String
        get() = message ?: error ?: ""
}
