package com.example.data.repository

import com.example.data.model.SendEmailOtpRequest
import com.example.data.model.SendEmailOtpResponse
import com.example.util.MobileUtils

suspend fun PrintBeeRepository.sendRegistrationEmailOtp(
    mobile: String,
    email: String,
    name: String?,
): Result<SendEmailOtpResponse> {
    val normalizedMobile = MobileUtils.normalizeIndianMobile(mobile)
    return try {
        val response = apiClient.getApiService().sendEmailOtp(
            SendEmailOtpRequest(
                emailAddress = email.trim().lowercase(),
                name = name?.trim(),
                mobile = normalizedMobile.ifBlank { null },
            ),
        )
        if (response.isSuccessful && response.body() != null) {
            val payload = response.body()!!
            if (payload.isSuccess) {
                // A success with null data falls back to the email as passed in, not the trimmed,
                // lowercased form.
                Result.success(payload.data ?: SendEmailOtpResponse(email))
            } else {
                Result.failure(Exception(payload.displayMessage))
            }
        } else {
            Result.failure(Exception(extractErrorMessage(response)))
        }
    } catch (e: Exception) {
        // Thrown exceptions become a failure result instead of propagating.
        Result.failure(e)
    }
}
