/*
 * Verifies a registration email OTP and returns the token the server issues for it. HTTP errors,
 * bodies not marked successful and thrown exceptions all become Result.failure instead of
 * propagating.
 */
package com.example.data.repository

import com.example.data.model.VerifyEmailOtpRequest
import com.example.util.MobileUtils

internal suspend fun PrintBeeRepository.verifyRegistrationEmailOtpResult(
    email: String,
    mobile: String,
    otp: String,
    otpId: Int?
): Result<String> {
    val cleanMobile = MobileUtils.normalizeIndianMobile(mobile)
    return try {
        val response = apiClient.apiService.verifyEmailOtpV2(
            VerifyEmailOtpRequest(
                email = email.trim().lowercase(),
                mobile = cleanMobile.takeIf { it.isNotBlank() },
                otpId = otpId,
                otp = otp.trim()
            )
        )
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            if (body.isSuccess) {
                // The backend may return the token under any of these fields.
                val token = body.data?.verificationToken ?: body.data?.emailVerificationToken ?: body.data?.token ?: ""
                Result.success(token)
            } else {
                // A blank server message falls back to a fixed text, so the failure always has a
                // readable message.
                Result.failure(Exception(body.displayMessage.ifBlank { "Invalid or expired email OTP." }))
            }
        } else {
            Result.failure(Exception(extractErrorMessage(response)))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
