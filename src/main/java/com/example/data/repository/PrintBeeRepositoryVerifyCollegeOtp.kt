/*
 * Verifies a student's college OTP with the backend. On success it marks the session as
 * student-verified and returns the bonus amount. Inputs are trimmed, and the email is also
 * lowercased. A CSRF token is taken from the session, or fetched if absent, and the form endpoint
 * is posted, with one retry using a fresh token on 403. If the form call still fails or has no
 * body, the JSON endpoint is tried instead. Both success paths record verification, then refresh
 * wallet balance and transactions before returning.
 */
package com.example.data.repository

import com.example.data.model.VerifyCollegeOtpRequest
import com.example.data.network.ApiConfig
import java.util.concurrent.CancellationException

internal suspend fun PrintBeeRepository.verifyCollegeOtpResult(
    collegeEmail: String,
    enrollmentNumber: String,
    otp: String
): Result<Double> {
    return try {
        val cleanEmail = collegeEmail.trim().lowercase()
        val cleanEnroll = enrollmentNumber.trim()
        val cleanOtp = otp.trim()

        var csrf = sessionManager.csrfToken
        if (csrf.isNullOrBlank()) {
            // If this fetch fails, csrf stays null and an empty string is sent as the token below.
            csrf = fetchWalletCsrf().getOrNull()
        }

        var formResponse = apiClient.apiService.verifyCollegeOtpForm(
            cleanEmail,
            cleanEnroll,
            cleanEnroll,
            cleanOtp,
            csrf ?: ""
        )

        // A 403 means the CSRF token was rejected: fetch a fresh one and retry once.
        if (formResponse.code() == 403) {
            val freshCsrf = fetchWalletCsrf().getOrNull()
            // When no fresh token can be obtained, the 403 response is kept and leads to the JSON
            // fallback.
            if (!freshCsrf.isNullOrBlank()) {
                csrf = freshCsrf
                formResponse = apiClient.apiService.verifyCollegeOtpForm(
                    cleanEmail,
                    cleanEnroll,
                    cleanEnroll,
                    cleanOtp,
                    freshCsrf
                )
            }
        }

        // Fall back to the JSON endpoint when the form endpoint did not give a usable response.
        if (!formResponse.isSuccessful || formResponse.body() == null) {
            val jsonResponse = apiClient.apiService.verifyCollegeOtp(
                VerifyCollegeOtpRequest(enrollmentNumber = cleanEnroll, collegeEmail = cleanEmail, otp = cleanOtp)
            )
            if (!jsonResponse.isSuccessful || jsonResponse.body() == null) {
                // The failed form response supplies the error text. If the form call returned 2xx
                // with a null body, the JSON response's error is used instead.
                val errorMsg = extractErrorMessage(formResponse.takeUnless { it.isSuccessful } ?: jsonResponse)
                return Result.failure(Exception(errorMsg))
            }

            val body = jsonResponse.body()!!
            if (!body.isSuccess) {
                return Result.failure(Exception(body.displayMessage.ifBlank { "College OTP verification failed." }))
            }

            // A missing data object or bonus field falls back to the configured default bonus.
            val bonusAmount = body.data?.bonusAmount ?: ApiConfig.STUDENT_WELCOME_BONUS_AMOUNT
            sessionManager.updateStudentVerification(cleanEnroll, cleanEmail, true)
            fetchWalletBalance()
            fetchTransactions()
            return Result.success(bonusAmount)
        }

        val body = formResponse.body()!!
        if (!body.isSuccess) {
            return Result.failure(Exception(body.displayMessage))
        }

        val bonusAmount = body.data?.bonusAmount ?: ApiConfig.STUDENT_WELCOME_BONUS_AMOUNT
        sessionManager.updateStudentVerification(cleanEnroll, cleanEmail, true)
        fetchWalletBalance()
        fetchTransactions()
        Result.success(bonusAmount)
    } catch (e: Exception) {
        // Cancellation is rethrown so coroutine cancellation propagates instead of becoming a
        // failure Result.
        if (e is CancellationException) throw e
        Result.failure(Exception("Verification error: ${e.message}"))
    }
}
