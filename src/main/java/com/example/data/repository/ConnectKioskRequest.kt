/*
 * Sends one kiosk-connect call through the repository's API service and turns the reply into a
 * Result. Checks run in this order: status 409 or 410, any other non-success status, a missing
 * body, an API-level rejection, and finally a reservation token that must match the caller's hex64
 * pattern.
 */
package com.example.data.repository

import com.example.data.model.KioskConnectData
import com.example.data.model.KioskConnectRequest

suspend fun connectKioskRequest(
    repository: PrintBeeRepository,
    cleanQr: String,
    cleanRes: String?,
    hex64: Regex
): Result<KioskConnectData> {
    val request = KioskConnectRequest(cleanQr, cleanRes)
    val response = repository.apiClient.apiService.connectKiosk(request)

    // 409 and 410 are checked before isSuccessful, so they get the rescan message instead of the
    // server's error detail.
    when (response.code()) {
        409, 410 -> return Result.failure(IllegalStateException("Kiosk reservation expired. Please scan the QR code again."))
    }

    if (!response.isSuccessful) {
        val detail = repository.extractErrorMessage(response)
        return Result.failure(
            IllegalStateException(detail.ifBlank { "Kiosk connection failed (HTTP ${response.code()})." })
        )
    }

    val body = response.body() ?: return Result.failure(
        IllegalStateException("PrintBee server returned an empty response.")
    )

    val data = body.data
    if (!body.isSuccess || data == null) {
        val apiMessage = body.displayMessage.ifBlank { "Kiosk connection was rejected by the server." }
        return Result.failure(IllegalStateException(apiMessage))
    }

    val issuedReservation = (data.reservationToken ?: "").trim().lowercase()
    if (!hex64.matches(issuedReservation)) {
        return Result.failure(
            IllegalStateException("Server did not confirm a valid kiosk reservation.")
        )
    }

    // A blank qrToken in the reply is filled with the normalised QR token that was sent.
    val finalData = if (data.qrToken.isNullOrBlank()) data.copy(qrToken = cleanQr) else data
    return Result.success(finalData)
}
