/*
 * Normalises and validates the kiosk tokens, then runs connectKioskRequest under a 15-second
 * timeout and turns a timeout or other exception into a failed Result.
 */
package com.example.data.repository

import com.example.data.model.KioskConnectData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

suspend fun connectKioskWithTimeout(
    repository: PrintBeeRepository,
    qrToken: String,
    reservationToken: String?
): Result<KioskConnectData> {
    val hex64 = Regex("^[a-f0-9]{64}$")
    val cleanQr = qrToken.trim().lowercase()
    // After trimming and lowercasing, the QR must be exactly 64 hex characters, or no request is
    // made.
    if (!hex64.matches(cleanQr)) {
        return Result.failure(
            IllegalArgumentException("Invalid kiosk QR token. Scan the QR shown on the kiosk.")
        )
    }

    // The reservation token is only sent when it is a valid hex token distinct from the QR token.
    val rawRes = reservationToken?.trim()?.lowercase().orEmpty()
    val cleanRes = if (rawRes.isBlank()) null
    else if (!hex64.matches(rawRes) || rawRes == cleanQr) null
    else rawRes

    return try {
        withTimeout(15_000L) {
            connectKioskRequest(repository, cleanQr, cleanRes, hex64)
        }
    } catch (e: TimeoutCancellationException) {
        Result.failure(IllegalStateException("Connection timed out. Please scan the current QR again."))
    } catch (e: CancellationException) {
        // Other cancellations are rethrown so the caller's coroutine still cancels.
        throw e
    } catch (e: Exception) {
        Result.failure(IllegalStateException("Kiosk connection failed: ${e.localizedMessage ?: "Network error"}"))
    }
}
