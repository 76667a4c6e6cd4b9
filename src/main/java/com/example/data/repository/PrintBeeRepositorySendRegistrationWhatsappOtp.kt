package com.example.data.repository

import com.example.data.model.SendWhatsappOtpRequest
import com.example.data.model.SendWhatsappOtpResponse
import com.example.util.MobileUtils

suspend fun PrintBeeRepository.sendRegistrationWhatsappOtp(
    mobile: String,
    email: String,
    name: String?,
    emailToken: String,
    otpId: Int?,
): Result<SendWhatsappOtpResponse> {
    val normalizedMobile = MobileUtils.normalizeIndianMobile(mobile)
    return try {
        // The mobile is sent as normalized, even when blank. The same email token fills all three
        // token fields.
        val response = apiClient.getApiService().sendWhatsappOtp(
            SendWhatsappOtpRequest(
                mobile = normalizedMobile,
                emailAddress = email.trim().lowercase(),
                sessionToken = emailToken,
                emailOtpToken = emailToken,
                verificationToken = emailToken,
                odooEmailOtpId = otpId,
                name = name?.trim(),
            ),
        )
        if (response.isSuccessful && response.body() != null) {
            val payload = response.body()!!
            if (payload.isSuccess) {
                // A success with null data falls back to the normalized mobile.
                Result.success(payload.data ?: SendWhatsappOtpResponse(normalizedMobile))
            } else {
                // A blank server message is replaced with fixed text, so this failure always
                // carries a readable message.
                Result.failure(
                    Exception(
                        payload.displayMessage.ifBlank {
                            "Failed to send WhatsApp verification code."
                        },
                    ),
                )
            }
        } else {
            // A non-2xx status or an empty body takes its error text from the response.
            Result.failure(Exception(extractErrorMessage(response)))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
