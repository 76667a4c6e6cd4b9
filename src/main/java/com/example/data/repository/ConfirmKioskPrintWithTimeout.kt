/*
 * Sends a kiosk print confirmation for a claim token under a 15-second limit. It turns every
 * outcome except coroutine cancellation into a Result, with a fixed message for a timeout.
 */
package com.example.data.repository

import com.example.data.model.KioskConfirmData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

suspend fun confirmKioskPrintWithTimeout(
    repository: PrintBeeRepository,
    claimToken: String
): Result<KioskConfirmData> {
    // The token is trimmed and lowercased before the blank check, so a whitespace-only token fails
    // without any request being made.
    val cleanToken = claimToken.trim().lowercase()
    if (cleanToken.isBlank()) {
        return Result.failure(IllegalArgumentException("A valid claim token is required."))
    }

    return try {
        // TimeoutCancellationException is itself a CancellationException, so its catch must come
        // before the rethrowing one.
        withTimeout(15_000L) {
            repository.confirmKioskPrintRequest(cleanToken)
        }
    } catch (e: TimeoutCancellationException) {
        Result.failure(IllegalStateException("Confirmation timed out. Please check the kiosk."))
    } catch (e: CancellationException) {
        // Rethrown so real cancellation propagates instead of becoming a failed Result.
        throw e
    } catch (e: Exception) {
        Result.failure(IllegalStateException("Could not confirm print job: ${e.localizedMessage ?: "Network error"}"))
    }
}
