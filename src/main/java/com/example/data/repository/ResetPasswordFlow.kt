/*
 * Checks the new password locally, then sends it to the reset endpoint with the trimmed,
 * lowercased email and the trimmed OTP. Every outcome comes back as a Result that carries a
 * message to display.
 */
package com.example.data.repository

import com.example.data.model.ResetPasswordRequest
import kotlinx.coroutines.CancellationException

suspend fun PrintBeeRepository.resetPasswordFlow(newPass: String, confirmPass: String, email: String, otp: String): Result<String> {
        // Length counts characters, so "abc12" (5) is rejected and "abc123" (6) passes.
        if (newPass.length < 6) {
        return Result.failure(IllegalArgumentException("Password must be at least 6 characters long."))
    }
    if (newPass != confirmPass) {
        return Result.failure(IllegalArgumentException("Passwords do not match."))
    }
    return try {
        val response = apiClient.apiService.resetPassword(
            ResetPasswordRequest(
                email = email.trim().lowercase(),
                otp = otp.trim(),
                newPassword = newPass,
                confirmPassword = confirmPass
            )
        )
        // A non-2xx status or an empty body is reported through extractErrorMessage. A 2xx body
        // whose isSuccess is false still fails, with the server's message.
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            if (body.isSuccess) {
                Result.success(body.displayMessage.ifBlank { "Password updated successfully." })
            } else {
                Result.failure(Exception(body.displayMessage))
            }
        } else {
            Result.failure(Exception(extractErrorMessage(response)))
        }
    } catch (e: Exception) {
        // Rethrowing cancellation lets the coroutine cancel instead of reporting a failed reset.
        if (e is CancellationException) throw e
        Result.failure(Exception("Password reset failed: ${e.message}"))
    }
}
