/*
 * Holds a kiosk's JSON fields under snake_case keys; all are nullable, and absent status or
 * is_online keys default to "ready" and true.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KioskInfo(
    @Json(name = "id") val id: Int? = null,
    @Json(name = "machine_id") val machineId: String? = null,
    @Json(name = "machine_name") val machineName: String? = null,
    @Json(name = "location") val location: String? = null,
    @Json(name = "campus") val campus: String? = null,
    @Json(name = "status") val status: String? = "ready",
    @Json(name = "is_online") val isOnline: Boolean? = true
) {
    /**
     * A null, empty or whitespace-only machineName falls back to the fixed label.
     */
    val displayName: String
        get() = machineName?.takeIf { it.isNotBlank() } ?: "Kiosk Printer — Demo Site"
}
