/*
 * Sends a kiosk print confirmation and maps the HTTP response into a Result, turning an HTTP
 * error, an empty body or an unsuccessful payload into an IllegalStateException failure.
 */
package com.example.data.repository

import com.example.data.model.KioskConfirmData
import com.example.data.model.KioskConfirmRequest

/**
 * Confirms a kiosk print job with the given [cleanToken].
 */
suspend fun PrintBeeRepository.confirmKioskPrintRequest(cleanToken: String): Result<KioskConfirmData> {
    val response = apiClient.apiService.confirmKioskPrint(KioskConfirmRequest(cleanToken))
    val statusCode = response.code()
    if (!response.isSuccessful) {
        // A blank extracted message falls back to one naming the status code, e.g. "(HTTP 500)".
        val baseMessage = extractErrorMessage(response)
        return Result.failure(
            IllegalStateException(
                if (baseMessage.isBlank()) {
                    "Could not confirm printing (HTTP $statusCode)."
                } else {
                    baseMessage
                }
            )
        )
    }
    val body = response.body()
    if (body == null) {
        return Result.failure(IllegalStateException("PrintBee server returned an empty response."))
    }
    // Success needs both the flag and non-null data; otherwise the server's display message, or a
    // default if blank, becomes the failure.
    return if (body.isSuccess && body.data != null) {
        Result.success(body.data)
    } else {
        Result.failure(IllegalStateException(body.displayMessage.ifBlank { "Printing confirmation failed." }))
    }
}
