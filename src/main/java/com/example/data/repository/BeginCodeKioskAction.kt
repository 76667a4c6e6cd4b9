/*
 * Asks the server to switch a kiosk into print-code mode and wraps the outcome in a Result. Both
 * tokens are trimmed, lowercased and checked as 64 hex characters before any network call. The
 * request is limited to 15 seconds. HTTP errors, empty or unsuccessful bodies, timeouts and other
 * exceptions each become a failure with a user-facing message, while coroutine cancellation is
 * rethrown.
 */
package com.example.data.repository

import com.example.data.model.KioskBeginCodeData
import com.example.data.model.KioskBeginCodeRequest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class BeginCodeKioskAction(
    private val qrToken: String,
    private val reservationToken: String?,
    private val repository: PrintBeeRepository
) {
    suspend fun run(): Result<KioskBeginCodeData> {
        val hex64 = Regex("^[a-f0-9]{64}$")
        val cleanQr = qrToken.trim().lowercase(Locale.ROOT)
        // A null reservation token becomes an empty string, so the check below rejects it just
        // like a malformed QR token.
        val cleanRes = reservationToken?.trim()?.lowercase(Locale.ROOT) ?: ""
        if (!hex64.matches(cleanQr) || !hex64.matches(cleanRes)) {
            return Result.failure(IllegalArgumentException("A valid kiosk QR and active reservation are required."))
        }
        return try {
            withTimeout(15_000L) {
            val response = repository.apiClient.apiService.beginCodeKiosk(
                KioskBeginCodeRequest(cleanQr, cleanRes)
            )
            // These two statuses are checked before isSuccessful so that an expired reservation
            // gets this fixed message instead of the server's extracted error text.
            if (response.code() == 409 || response.code() == 410) {
                return@withTimeout Result.failure(
                    IllegalStateException("Kiosk reservation expired. Please scan the current QR code on the kiosk.")
                )
            }
            if (!response.isSuccessful) {
                return@withTimeout Result.failure(IllegalStateException(repository.extractErrorMessage(response)))
            }
            // A successful status can still come with no body, so that case is reported
            // separately.
            val body = response.body() ?: return@withTimeout Result.failure(
                IllegalStateException("PrintBee server returned an empty response.")
            )
            val data = body.data
            if (!body.isSuccess || data == null) {
                return@withTimeout Result.failure(
                    IllegalStateException(
                        body.displayMessage.ifBlank { "The kiosk did not enter print-code mode." }
                    )
                )
            }
            Result.success(data)
        }
        } catch (e: TimeoutCancellationException) {
            // This clause must come before the CancellationException one, because
            // TimeoutCancellationException extends it; in the other order a timeout would be
            // rethrown instead of returned as a failure.
            Result.failure(IllegalStateException("Kiosk request timed out. Check the kiosk before trying again."))
        } catch (e: CancellationException) {
            // Rethrowing lets coroutine cancellation propagate instead of being turned into a
            // failed Result by the generic handler below.
            throw e
        } catch (e: Exception) {
            Result.failure(IllegalStateException("Could not start print-code mode: ${e.localizedMessage ?: "Network error"}"))
        }
    }
}
