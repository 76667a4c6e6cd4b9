/*
 * A Moshi data class whose six fields are all nullable and default to null, except status, which
 * defaults to "queued".
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KioskConfirmData(
    @Json(name = "claim_id") val claimId: Int? = null,
    @Json(name = "job_token") val jobToken: String? = null,
    @Json(name = "machine_id") val machineId: String? = null,
    @Json(name = "filename") val filename: String? = null,
    @Json(name = "pages") val pages: Int? = null,
    @Json(name = "status") val status: String? = "queued"
)
