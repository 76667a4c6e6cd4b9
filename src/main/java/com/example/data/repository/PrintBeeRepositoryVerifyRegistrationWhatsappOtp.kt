/*
 * Verifies a registration WhatsApp OTP and returns the token the server issues for it. The
 * normalized mobile, trimmed code, and optional lowercased email and email verification token go
 * out through verifyWhatsappOtp. The response is unpacked as in the email variant, preferring
 * whatsappVerificationToken and succeeding with "" when no token field is set.
 */
package com.example.data.repository

import com.example.data.model.VerifyWhatsappOtpRequest
import com.example.util.MobileUtils
import kotlinx.coroutines.CancellationException

internal suspend fun PrintBeeRepository.verifyRegistrationWhatsappOtpResult(
    mobile: String,
    otp: String,
    otpId: Int?,
    email: String?,
    emailVerificationToken: String?
): Result<String> {
    val cleanMobile = MobileUtils.normalizeIndianMobile(mobile)
    return try {
        // The same token is sent under both emailVerificationToken and verificationToken.
        val response = apiClient.apiService.verifyWhatsappOtp(
            VerifyWhatsappOtpRequest(
                mobile = cleanMobile,
                otp = otp.trim(),
                otpId = otpId,
                email = email?.trim()?.lowercase(),
                emailVerificationToken = emailVerificationToken,
                verificationToken = emailVerificationToken
            )
        )
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            if (body.isSuccess) {
                // The backend may return the token under any of these fields.
                val token = body.data?.whatsappVerificationToken ?: body.data?.verificationToken ?: body.data?.token ?: ""
                Result.success(token)
            } else {
                Result.failure(Exception(body.displayMessage.ifBlank { "Invalid WhatsApp code." }))
            }
        } else {
            Result.failure(Exception(extractErrorMessage(response)))
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the calling coroutine still stops instead of getting a
        // failure Result.
        if (e is CancellationException) throw e
        Result.failure(e)
    }
}
