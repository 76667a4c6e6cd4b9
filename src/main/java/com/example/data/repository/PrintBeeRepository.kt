package com.example.data.repository

import com.example.data.model.KioskClaimData
import com.example.data.model.KioskClaimRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class PrintBeeRepository {

    /**
     * Claims a kiosk print job using the scanned kiosk QR token and the 8-digit print code.
     */
    suspend fun claimKioskPrint(
        qrToken: String,
        reservationToken: String?,
        printCode: String
    ): Result<KioskClaimData> {
        val hex64 = Regex("^[a-f0-9]{64}$")
        // Lowercased first, so uppercase hex from the QR code still matches the pattern.
        val cleanQr = qrToken.trim().lowercase()
        // An absent or blank reservation token becomes empty here and is sent as null.
        val cleanReservation = reservationToken?.trim()?.lowercase().orEmpty()
        // Non-digits are stripped, so "1234-5678" becomes "12345678" and passes the length check.
        val cleanCode = printCode.replace(Regex("[^0-9]"), "").trim()

        if (!hex64.matches(cleanQr)) {
            return Result.failure(IllegalArgumentException("Invalid kiosk QR token. Scan the current QR code on the kiosk."))
        }
        if (cleanCode.length != 8) {
            return Result.failure(IllegalArgumentException("Please enter a valid 8-digit Print Code."))
        }

        return try {
            withTimeout(15000L) {
                val response = apiClient.apiService.claimKioskPrint(
                    KioskClaimRequest(
                        qrToken = cleanQr,
                        printCode = cleanCode,
                        reservationToken = cleanReservation.ifBlank { null }
                    )
                )

                when {
                    // 409 and 410 are not 2xx, so they must be matched before the generic else
                    // branch to report an expired reservation.
                    response.code() == 409 || response.code() == 410 -> {
                        Result.failure(IllegalStateException("Kiosk reservation expired. Please scan the QR code on the kiosk again."))
                    }
                    response.isSuccessful -> {
                        val body = response.body() ?: return@withTimeout Result.failure(
                            IllegalStateException("PrintBee server returned an empty response.")
                        )
                        if (body.isSuccess && body.data != null) {
                            val data = body.data
                            // A successful body without a non-blank claim token still counts as
                            // failure.
                            if (data.claimToken?.trim().orEmpty().isBlank()) {
                                return@withTimeout Result.failure(
                                    IllegalStateException("Server did not return a valid claim token.")
                                )
                            }
                            Result.success(data)
                        } else {
                            Result.failure(
                                IllegalStateException(body.displayMessage.ifBlank { "Failed to claim print job." })
                            )
                        }
                    }
                    else -> {
                        val backendMsg = extractErrorMessage(response)
                        val fallback = backendMsg.ifBlank {
                            "Could not claim print code (HTTP ${response.code()})."
                        }
                        Result.failure(IllegalStateException(fallback))
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            Result.failure(IllegalStateException("Claim request timed out. Please try again."))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(
                IllegalStateException("Could not claim print code: ${e.localizedMessage ?: "Network error"}")
            )
        }
    }
}
