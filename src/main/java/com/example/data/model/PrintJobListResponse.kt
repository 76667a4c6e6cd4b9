package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.collections.emptyList

/**
 * Every property is nullable with a default, so any subset of these keys parses. A present but
 * empty "jobs" list hides "data". A returned list alone counts as success even when success is
 * false.
 */
@JsonClass(generateAdapter = true)
data class PrintJobListResponse(
    @Json(name = "status") val status: String? = null,
    @Json(name = "success") val success: Boolean? = null,
    @Json(name = "ok") val ok: Boolean? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "error") val error: String? = null,
    // The list of jobs can be returned under "jobs" or "data"
    @Json(name = "jobs") val jobs: List<PrintJob>? = null,
    @Json(name = "data") val data: List<PrintJob>? = null
) {
    // Helper to get the full job list regardless of whether it's under "jobs" or "data"
    fun getItemList(): List<PrintJob> = jobs ?: data ?: emptyList()

    // Success check based on the success or ok flags, or the presence of a job list
    fun isSuccess(): Boolean = success == true || ok == true || jobs != null || data != null

    /**
     * message takes precedence over error, and the result is an empty string when neither was
     * sent.
     */
    fun getDisplayMessage(): String = message ?: error ?: ""
}
