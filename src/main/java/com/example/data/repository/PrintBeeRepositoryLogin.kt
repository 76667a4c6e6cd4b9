/*
 * Logs a user in with an email or phone identifier and a password, then confirms the session
 * through the profile endpoint before storing it. Input without "@" is treated as a phone number
 * and cut to digits, with a leading 91 or 0 prefix removed. After a successful login, the
 * profile's confirmed user is saved, or else the user in the login body, and wallet balance and
 * print jobs are then fetched. Every other outcome becomes a failed Result, while cancellation is
 * rethrown.
 */
package com.example.data.repository

import com.example.data.model.LoginRequest
import com.example.data.model.User
import java.util.concurrent.CancellationException

internal suspend fun PrintBeeRepository.loginWith(identifier: String, password: String): Result<User> {
    try {
        val cleanIdentifier = identifier.trim()
        val isEmail = cleanIdentifier.contains("@")
        // For example, "+91 98765 43210" becomes "919876543210" (12 digits starting with 91) and
        // then "9876543210", and "09876543210" loses its leading 0.
        val normalizedPhone = if (!isEmail) {
            val digitsOnly = cleanIdentifier.replace(Regex("[^0-9]"), "")
            if (digitsOnly.length == 12 && digitsOnly.startsWith("91")) {
                digitsOnly.substring(2)
            } else if (digitsOnly.length == 11 && digitsOnly.startsWith("0")) {
                digitsOnly.substring(1)
            } else {
                digitsOnly
            }
        } else null

        val payload = LoginRequest(
            mobile = normalizedPhone ?: cleanIdentifier,
            identifier = normalizedPhone ?: cleanIdentifier,
            email = if (isEmail) cleanIdentifier else null,
            password = password
        )

        val response = apiClient.apiService.login(payload)

        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            val data = body.data
            // Login counts as successful if either the isSuccess flag or data.loggedIn is true.
            val loggedIn = data?.loggedIn == true
            val apiSuccess = body.isSuccess || loggedIn

            if (apiSuccess) {
                // Post-login verification through the profile endpoint
                try {
                    val profileRes = apiClient.apiService.getProfile()
                    // A successful profile response with no confirmed user, or an error code other
                    // than 401 or 403, falls through to the login-body fallback.
                    if (profileRes.isSuccessful) {
                        val parsed = profileRes.body()
                        val freshUser = parsed?.getConfirmedUser()
                        if (freshUser != null) {
                            sessionManager.saveSession(freshUser)
                            fetchWalletBalance()
                            fetchPrintJobs()
                            return Result.success(freshUser)
                        }
                    } else if (profileRes.code() == 401 || profileRes.code() == 403) {
                        // The server rejected the new session, so the stored session and cookies
                        // are cleared before failing.
                        sessionManager.clearSession(apiClient.cookieJar)
                        return Result.failure(UnconfirmedAuthException("Login succeeded on server, but session confirmation failed (HTTP 401). Please log in again."))
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so that a cancelled coroutine is not reported as a
                    // failed login.
                    if (e is CancellationException) throw e
                    // Any other profile error fails here and skips the fallback user.
                    return Result.failure(NetworkConfirmationException("Login succeeded, but profile verification timed out. Please check your network connection."))
                }
                
                // Secondary fallback: use the user returned by the login response
                val fallbackUser = data?.user
                if (fallbackUser != null) {
                    sessionManager.saveSession(fallbackUser)
                    fetchWalletBalance()
                    fetchPrintJobs()
                    return Result.success(fallbackUser)
                }
                
                return Result.failure(Exception("Login succeeded but account details could not be retrieved from server."))
            } else {
                val rawMsg = body.displayMessage.ifBlank { "Invalid credentials." }
                return Result.failure(Exception(rawMsg))
            }
        } else {
            // Covers non-2xx responses and successful responses with an empty body.
            val errorMessage = extractErrorMessage(response)
            return Result.failure(Exception(errorMessage))
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        return Result.failure(Exception("Cannot connect to server: ${e.localizedMessage ?: "Network error"}"))
    }
}
