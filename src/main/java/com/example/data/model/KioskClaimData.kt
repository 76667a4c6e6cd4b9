/*
 * Moshi model for a claim response. Every field is nullable and defaults to null, except
 * expiresIn, which defaults to 60 only when its key is absent.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KioskClaimData(
    @Json(name = "claim_id") val claimId: Int? = null,
    @Json(name = "claim_token") val claimToken: String? = null,
    @Json(name = "expires_in") val expiresIn: Int? = 60,
    @Json(name = "machine") val machine: KioskInfo? = null,
    @Json(name = "print_job") val printJob: PrintJob? = null
)
