/*
 * Carries the single required job token, sent under the JSON key job_token.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProcessDocumentRequest(
    @Json(name = "job_token") val jobToken: String
)
