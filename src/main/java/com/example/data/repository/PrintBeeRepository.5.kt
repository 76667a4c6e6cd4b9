package com.example.data.repository

import com.example.data.model.Wallet
import com.example.data.network.ApiClient
import com.example.data.session.SessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class PrintBeeRepository(
    private val apiClient: ApiClient,
    private val sessionManager: SessionManager,
) {
    private val _wallet = MutableStateFlow(Wallet())

    /**
     * Step 2: verify OTP.
     */
    suspend fun verifyPasswordResetOtp(email: String, otp: String): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                val response = apiClient.apiService.verifyForgotPasswordOtp(
                    buildJsonObject {
                        put("email", JsonPrimitive(email.trim()))
                        put("otp", JsonPrimitive(otp.trim()))
                    },
                )
                // Any failure reading the body gives null, so the error text falls back to the
                // default message.
                val body = try { runCatching { response.body()?.string() }.getOrNull() } catch (_: Exception) { null }
                if (!response.isSuccessful) {
                    Result.failure(Exception(readForgotPasswordApiMessage(response, body, "Invalid or expired code")))
                } else {
                    Result.success(extractOtpVerifyToken(body))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Step 3: reset password.
     */
    suspend fun resetPassword(
        email: String,
        otp: String,
        newPass: String,
        confirmPass: String?,
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.resetForgotPassword(
                buildJsonObject {
                    put("email", JsonPrimitive(email.trim()))
                    put("otp", JsonPrimitive(otp.trim()))
                    // The password is sent untrimmed, unlike email and OTP.
                    put("password", JsonPrimitive(newPass))
                    // A null confirmation is sent as the new password itself.
                    put("confirm_password", JsonPrimitive(confirmPass ?: newPass))
                },
            )
            // The body is read once here because it is used for both the success and the failure
            // message.
            val respBody = runCatching { response.body()?.string() }.getOrNull()
            if (response.isSuccessful) {
                Result.success(
                    extractForgotPasswordApiMessage(respBody)
                        ?.ifBlank { null }
                        ?: "Your password has been reset. You can sign in now.",
                )
            } else {
                Result.failure(Exception(readForgotPasswordApiMessage(response, respBody, "Could not reset password")))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun sendForgotPasswordLink(email: String): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                val response = apiClient.apiService.sendForgotPasswordOtp(
                    buildJsonObject {
                        put("email", JsonPrimitive(email.trim()))
                    },
                )
                val body = try { runCatching { response.body()?.string() }.getOrNull() } catch (_: Exception) { null }
                if (!response.isSuccessful) {
                    Result.failure(Exception(readForgotPasswordApiMessage(response, body, "Could not send reset link")))
                } else {
                    Result.success(
                        extractForgotPasswordApiMessage(body)?.ifBlank { null }
                            ?: "We've sent a password reset link. Please check your email and follow the instructions to reset your password.",
                    )
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun activateWallet(): Result<Wallet> = withContext(Dispatchers.IO) {
        var csrf = sessionManager.getCsrfToken()
        // Without a stored token one is fetched first; if that fetch fails the form request is
        // still sent and may hit the 403 retry.
        if (csrf.isNullOrBlank()) {
            fetchWalletCsrf().getOrNull()?.let { csrf = it }
        }

        try {
            var response = apiClient.apiService.activateWalletForm(csrfToken = csrf.orEmpty())
            // A 403 is treated as a stale CSRF token: a fresh one is fetched and the form is
            // retried once, only if that token is non-blank.
            if (response.code() == 403) {
                fetchWalletCsrf().getOrNull()?.let { latest ->
                    if (latest.isNotBlank()) {
                        csrf = latest
                        response = apiClient.apiService.activateWalletForm(csrfToken = latest)
                    }
                }
            }
            if (response.isSuccessful) {
                // Form success returns the wallet from the balance fetch, not from the form
                // response.
                return@withContext fetchWalletBalance()
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled caller stops here instead of falling through
            // to the REST and balance calls.
            if (e is CancellationException) throw e
        }

        // The REST endpoint is tried when the form submission did not succeed.
        try {
            val restResponse = apiClient.apiService.activateWallet()
            val body = restResponse.body()
            if (restResponse.isSuccessful && body != null) {
                val walletData = body.toWallet()
                // Only the REST path updates the cached wallet directly.
                _wallet.value = walletData
                return@withContext Result.success(walletData)
            }
        } catch (_: Exception) {
            // Fall through to fetching the balance.
        }

        // Reached when both activation paths fail or throw; the balance fetch then decides the
        // result.
        return@withContext fetchWalletBalance()
    }

}
