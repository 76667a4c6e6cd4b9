/*
 * A single required string, serialized under the JSON key claim_token, with no default.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KioskConfirmRequest(
  @Json(name = "claim_token") val claimToken: String,
)
