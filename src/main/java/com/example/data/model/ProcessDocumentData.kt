/*
 * Holds the optional job token, page count and status found under a process-document response's
 * data key; every field defaults to null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProcessDocumentData(
    @Json(name = "job_token") val jobToken: String? = null,
    @Json(name = "pages") val pages: Int? = null,
    @Json(name = "status") val status: String? = null
)
