package com.example.data.repository

import com.example.data.model.ForgotPasswordRequest
import java.util.concurrent.CancellationException

suspend fun PrintBeeRepository.sendForgotPasswordLink(email: String): Result<String> {
    val normalizedEmail = email.trim().lowercase()

    // Reported whenever both endpoints fail or throw, so this function never returns a failure.
    val generic = Result.success(
        "If an account exists, a reset link has been sent to $normalizedEmail"
    )

    var csrf: String? = sessionManager.getCsrfToken()
    // A stored token is reused; a fetch happens only when it is null or blank. If the fetch fails,
    // an empty token is sent.
    if (csrf.isNullOrBlank()) {
        csrf = fetchWalletCsrf().getOrNull()
    }

    try {
        // Form-encoded request first; on 403 retry once with a freshly fetched CSRF token.
        var response = apiClient.getApiService()
            .sendForgotPasswordLinkForm(normalizedEmail, csrf.orEmpty())

        if (response.code() == 403) {
            val fresh = fetchWalletCsrf().getOrNull()
            // Retries only with a non-blank token; otherwise the 403 response falls through to the
            // JSON endpoint.
            if (!fresh.isNullOrBlank()) {
                csrf = fresh
                response = apiClient.getApiService()
                    .sendForgotPasswordLinkForm(normalizedEmail, csrf)
            }
        }

        if (response.isSuccessful && response.body() != null) {
            val data = response.body()!!
            val message = data.displayMessage
            return Result.success(
                message.ifBlank { "If an account exists, a reset link has been sent to $normalizedEmail" }
            )
        }

        // Fall back to the JSON endpoint
        val jsonResponse = apiClient.getApiService()
            .sendForgotPassword(ForgotPasswordRequest(normalizedEmail))
        if (jsonResponse.isSuccessful && jsonResponse.body() != null) {
            val data = jsonResponse.body()!!
            val message = data.displayMessage
            return Result.success(
                message.ifBlank { "If an account exists, a reset link has been sent to $normalizedEmail" }
            )
        }
    } catch (e: Exception) {
        // Rethrown so coroutine cancellation propagates instead of turning into the generic
        // message.
        if (e is CancellationException) throw e
        // Any other failure still reports the generic message
    }

    return generic
}
