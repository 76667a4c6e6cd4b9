/*
 * Sends a college-verification OTP once the email's domain has passed a local check. It first
 * posts a form with a CSRF token, taken from sessionManager or fetched through fetchWalletCsrf. On
 * a 403 it retries once with a freshly fetched token. If the form call still fails at the HTTP
 * level or has no body, it falls back to a JSON request. Each path ends in a Result that holds a
 * display message.
 */
package com.example.data.repository

import com.example.data.model.SendCollegeOtpRequest
import com.example.data.network.ApiConfig
import java.util.concurrent.CancellationException

suspend fun PrintBeeRepository.sendCollegeOtpFlow(collegeEmail: String, enrollmentNumber: String): Result<String> {
        val lowerEmail = collegeEmail.lowercase().trim()
    val cleanEnrollment = enrollmentNumber.trim()
    // This is a suffix test on the lowercased, trimmed email, so letter case and surrounding
    // spaces do not affect eligibility.
    val isEligible = ApiConfig.ELIGIBLE_COLLEGE_DOMAINS.any { lowerEmail.endsWith(it) }
    if (!isEligible) {
        return Result.failure(IllegalArgumentException("College email must end with ${ApiConfig.ELIGIBLE_COLLEGE_DOMAINS.joinToString(" or ")}"))
    }

    var csrfToken = sessionManager.csrfToken
    if (csrfToken.isNullOrBlank()) {
        // If the fetch fails, the token stays null and the form is sent with an empty csrf value
        // instead of aborting.
        csrfToken = fetchWalletCsrf().getOrNull()
    }

    return try {
        // Form endpoint first; on 403 retry once with a freshly fetched CSRF token
        var response = apiClient.apiService.sendCollegeOtpForm(
            collegeEmail = lowerEmail,
            enrollment = cleanEnrollment,
            enrollmentNumber = cleanEnrollment,
            csrf = csrfToken ?: ""
        )

        if (response.code() == 403) {
            val newCsrf = fetchWalletCsrf().getOrNull()
            // When no fresh token can be obtained, the 403 response is kept and leads into the
            // JSON fallback below.
            if (!newCsrf.isNullOrBlank()) {
                response = apiClient.apiService.sendCollegeOtpForm(
                    collegeEmail = lowerEmail,
                    enrollment = cleanEnrollment,
                    enrollmentNumber = cleanEnrollment,
                    csrf = newCsrf
                )
            }
        }

        // Only a non-2xx or empty-body form response reaches the fallback. A 2xx body that reports
        // failure returns at once.
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            if (body.isSuccess) {
                Result.success(body.displayMessage.ifBlank { "OTP sent to $lowerEmail" })
            } else {
                Result.failure(Exception(body.displayMessage))
            }
        } else {
            // Attempt JSON fallback if form submission fails entirely
            val jsonResponse = apiClient.apiService.sendCollegeOtp(
                SendCollegeOtpRequest(
                    enrollmentNumber = cleanEnrollment,
                    collegeEmail = lowerEmail
                )
            )
            if (jsonResponse.isSuccessful && jsonResponse.body() != null) {
                val jsonBody = jsonResponse.body()!!
                if (jsonBody.isSuccess) {
                    Result.success(jsonBody.displayMessage.ifBlank { "OTP sent to $lowerEmail" })
                } else {
                    Result.failure(Exception(jsonBody.displayMessage))
                }
            } else {
                // The error text comes from the form response if it failed at the HTTP level, and
                // from the JSON response otherwise. For example, a 2xx form reply with a null body
                // followed by a failing JSON call reports the JSON error.
                val errorMsg = extractErrorMessage(if (!response.isSuccessful) response else jsonResponse)
                Result.failure(Exception(errorMsg))
            }
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so it propagates instead of turning into a failed Result.
        if (e is CancellationException) throw e
        Result.failure(Exception("Failed to send college OTP: ${e.message}"))
    }
}
