/*
 * Models the reply to a process-document request, with every field optional; the derived
 * properties reduce its varied flag and text fields to one result.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProcessDocumentResponse(
    @Json(name = "status") val status: String? = null,
    @Json(name = "success") val success: Boolean? = null,
    @Json(name = "ok") val ok: Boolean? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "error") val error: String? = null,
    @Json(name = "data") val data: ProcessDocumentData? = null
) {
    /**
     * True if success or ok is true, or data is present; e.g. success=false with data set still
     * counts.
     */
    val isSuccess: Boolean
        get() = success == true || ok == true || data != null
    /**
     * message first, then error, else an empty string.
     */
    val displayMessage: String
        get() = message ?: error ?: ""
}
