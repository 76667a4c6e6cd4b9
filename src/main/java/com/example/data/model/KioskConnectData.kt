/*
 * Holds a kiosk connection reply and derives the values read from it: a browser URL, a display
 * name and a KioskInfo. Where fields are missing, each derived value falls back to a fixed value.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Kiosk connection data parsed from the JSON response.
 */
@JsonClass(generateAdapter = true)
data class KioskConnectData(
    @Json(name = "kiosk_id")          val kioskId: Int? = null,
    @Json(name = "kiosk_code")        val kioskCode: String? = null,
    @Json(name = "kiosk_name")        val kioskName: String? = null,
    @Json(name = "status")            val status: String? = "busy",
    @Json(name = "reservation_stage") val reservationStage: String? = "choosing_mode",
    @Json(name = "qr_token")          val qrToken: String? = null,
    @Json(name = "reservation_token") val reservationToken: String? = null,
    @Json(name = "expires_in")        val expiresIn: Int? = 300,
    @Json(name = "browser_url")       val browserUrl: String? = null,
    @Json(name = "manual_url")        val manualUrl: String? = null
) {
    /**
     * The browser URL from the response, or, when it is missing or blank,
     * a connect URL built from the QR and reservation tokens.
     */
    val effectiveBrowserUrl: String
        get() {
            // A non-blank browserUrl wins. Otherwise a connect URL is built, with a null token
            // becoming an empty query value. For example, qrToken "abc" and no reservationToken
            // give token abc with an empty r.
            val url = browserUrl
            if (!url.isNullOrBlank()) {
                return url
            }
            val token = qrToken ?: ""
            val reservation = reservationToken ?: ""
            return "https://kiosk-portal.example/connect/?token=$token&r=$reservation"
        }

    /**
     * Picks the first non-blank of kioskName, then kioskCode, else a fixed demo label. A blank
     * name such as "  " is skipped.
     */
    val displayName: String
        get() = when {
            !kioskName.isNullOrBlank() -> kioskName
            !kioskCode.isNullOrBlank() -> kioskCode
            else -> "PrintBee — Demo Site"
        }

    /**
     * Built anew on each read. The id may stay null, the machine id falls back to a fixed code,
     * and the location is always the same fixed text.
     */
    val effectiveKiosk: KioskInfo
        get() = KioskInfo(
            id        = kioskId,
            machineId = kioskCode ?: "KIOSK-001",
            machineName = displayName,
            location  = "1 Example Road, Sample City"
        )
}
