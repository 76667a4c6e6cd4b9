package com.example.data.repository

import android.util.Log
import com.example.data.model.RegisterRequest
import com.example.data.model.User
import com.example.data.session.SessionState
import com.example.util.MobileUtils

/**
 * Runs in two phases: registration, then a profile fetch that confirms the session. A failure in
 * the second phase means the account already exists.
 */
suspend fun PrintBeeRepository.completeRegistrationWithProofs(
    name: String,
    email: String,
    mobile: String,
    otpId: Int,
    emailVerificationToken: String,
    whatsappVerificationToken: String,
    password: String
): Result<User> {
    val tag = "PrintBeeDiagnostics"
    val cleanName = name.trim()
    val cleanEmail = email.trim().lowercase()
    val cleanMobile = MobileUtils.normalizeIndianMobile(mobile)

    // Validate the OTP record id and both proof tokens (64 hex characters) before sending
    val isOtpValid = otpId > 0
    val isHexRegex = Regex("^[a-fA-F0-9]{64}$")
    val isEmailTokenValid = emailVerificationToken.matches(isHexRegex)
    val isWhatsAppTokenValid = whatsappVerificationToken.matches(isHexRegex)

    // Checks run in order and the first failure is returned, so no request is sent. An otpId of 0
    // or below is rejected.
    if (!isOtpValid) {
        return Result.failure(IllegalStateException("Registration OTP record ID is missing or invalid."))
    }
    if (!isEmailTokenValid) {
        return Result.failure(IllegalStateException("Email verification proof token must be a valid 64-character hexadecimal string."))
    }
    if (!isWhatsAppTokenValid) {
        return Result.failure(IllegalStateException("WhatsApp verification proof token must be a valid 64-character hexadecimal string."))
    }

    // Only validity flags are logged, never the tokens or password.
    Log.d(tag, "[Registration Request] Endpoint: auth/register.php, HasPositiveOtpId: $isOtpValid, IsEmailTokenValid: $isEmailTokenValid, IsWaTokenValid: $isWhatsAppTokenValid")

    try {
        // Each proof token is sent under several field names, all carrying the same value.
        val request = RegisterRequest(
            otpId = otpId,
            emailToken = emailVerificationToken,
            whatsappToken = whatsappVerificationToken,
            name = cleanName,
            mobile = cleanMobile,
            email = cleanEmail,
            password = password,
            capturedEmailToken = emailVerificationToken,
            camelEmailToken = emailVerificationToken,
            camelWaToken = whatsappVerificationToken
        )

        val response = apiClient.getApiService().register(request)
        val statusCode = response.code()

        Log.d(tag, "[Registration Response] Status: $statusCode, Success: ${response.isSuccessful}")

        // A 2xx reply still fails when the body reports !isSuccess or has no data. A blank message
        // falls back to a fixed text.
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            if (!body.isSuccess || body.data == null) {
                val errMsg = body.displayMessage.ifBlank { "Registration failed." }
                Log.w(tag, "[Registration Error] Status $statusCode: $errMsg")
                return Result.failure(Exception(errMsg))
            }
        } else {
            val errorMessage = extractErrorMessage(response)
            Log.w(tag, "[Registration Error] Status $statusCode: $errorMessage")
            return Result.failure(Exception(errorMessage))
        }
    } catch (e: Exception) {
        Log.e(tag, "[Registration Exception] ${e.message}")
        return Result.failure(e)
    }

    // Account created; fetch the profile to confirm the session
    return try {
        val profileResponse = apiClient.getApiService().getProfile()
        if (profileResponse.isSuccessful) {
            val body = profileResponse.body()
            val user = body?.confirmedUser
            if (user != null) {
                // The session is persisted before the state becomes AUTHENTICATED. Wallet and jobs
                // are loaded only after that.
                sessionManager.saveSession(user)
                sessionManager.setSessionState(SessionState.AUTHENTICATED(user))
                fetchWalletBalance()
                fetchPrintJobs()
                Result.success(user)
            } else {
                val errMsg = "Account created, but server returned HTTP ${profileResponse.code()} during profile verification. Please log in."
                Result.failure(NetworkConfirmationException(errMsg))
            }
        } else if (profileResponse.code() == 401 || profileResponse.code() == 403) {
            // On 401 or 403, the session and cookies are cleared so no partial login remains.
            sessionManager.clearSession(apiClient.getCookieJar())
            Result.failure(UnconfirmedAuthException("Account creation succeeded, but session confirmation failed (HTTP 401). Please log in with your credentials."))
        } else {
            val errMsg = "Account created, but server returned HTTP ${profileResponse.code()} during profile verification. Please log in."
            Result.failure(NetworkConfirmationException(errMsg))
        }
    } catch (e: Exception) {
        val errMsg = "Account created, but server verification timed out. Please check your network and log in."
        Result.failure(NetworkConfirmationException(errMsg))
    }
}
