package com.example.data.repository

import com.example.data.model.VerifyResetOtpRequest

suspend fun PrintBeeRepository.verifyPasswordResetOtp(
    email: String,
    otp: String
): Result<String> {
    // The email is trimmed and lowercased, so case or stray spaces never change which account the
    // code is checked against.
    val safeEmail = email.trim().lowercase()
    val safeOtp = otp.trim()

    // Only the trimmed length is checked, not whether the characters are digits; a wrong length
    // fails without any network call.
    if (safeOtp.length != 6) {
        return Result.failure(IllegalArgumentException("Please enter the 6-digit OTP code."))
    }

    return try {
        val response = apiClient.getApiService().verifyResetOtp(
            VerifyResetOtpRequest(
                email = safeEmail,
                otp = safeOtp
            )
        )

        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!

            if (body.isSuccess) {
                // A blank server message is replaced with a default, so callers always get text to
                // show.
                Result.success(body.displayMessage.ifBlank { "Code verified successfully." })
            } else {
                Result.failure(Exception(body.displayMessage.ifBlank { "Invalid or expired OTP code." }))
            }
        } else {
            Result.failure(Exception(extractErrorMessage(response)))
        }
    } catch (e: Exception) {
        Result.failure(Exception("Verification failed: ${e.message}"))
    }
}
