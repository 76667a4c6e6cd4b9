package com.example.data.repository

import com.example.data.model.AuthSession
import com.example.data.model.RegisterRequest
import com.example.data.model.User
import com.example.data.model.VerifyEmailOtpRequest
import com.example.data.network.ApiClient
import com.example.data.session.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Members used here and declared elsewhere in the class:
//   fun extractErrorMessage(response: Response<*>): String
//   suspend fun sendForgotPasswordLink(email: String): Result<String>
class PrintBeeRepository(
    private val apiClient: ApiClient,
    private val sessionManager: SessionManager
) {

    /**
     * Email is trimmed and lowercased, name and mobile only trimmed; password and otp go as given.
     * No session is saved here.
     */
    suspend fun register(
        name: String, mobile: String, email: String,
        password: String, otpId: Int?, otp: String
    ): Result<User> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.register(
                RegisterRequest(
                    name = name.trim(), mobile = mobile.trim(),
                    email = email.trim().lowercase(),
                    password = password, otpId = otpId, otp = otp
                )
            )
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                if (body.isSuccess && body.data != null) {
                    Result.success(body.data!!)
                } else {
                    // A blank server message falls back to a fixed text, so the failure always
                    // carries a readable message.
                    val errMsg = body.displayMessage.takeIf { !it.isBlank() }
                        ?: "Registration failed."
                    Result.failure(Exception(errMsg))
                }
            } else {
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            // Any exception becomes a failure result, so callers get a Result rather than a throw.
            Result.failure(Exception("Registration failed: ${e.message}"))
        }
    }

    suspend fun verifyEmailOtp(email: String, otp: String, mobile: String? = null, otpId: Int? = null): Result<User> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.verifyEmailOtp(
                VerifyEmailOtpRequest(email = email.trim(), mobile = mobile?.trim(), otpId = otpId, otp = otp.trim())
            )
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                // Success here does not require data, so a successful response with no session
                // still counts as verified and signs the user in.
                if (body.isSuccess) {
                    val session: AuthSession? = body.data
                    // Without a returned session, fall back to a user built from the verified email
                    val user = session?.user ?: User(email = email, emailVerified = true)
                    // The session is saved before returning, so callers see a stored user on
                    // success; failure paths never touch the session.
                    sessionManager.saveSession(user)
                    Result.success(user)
                } else {
                    val errMsg = body.displayMessage.takeIf { !it.isBlank() }
                        ?: "Invalid or expired OTP."
                    Result.failure(Exception(errMsg))
                }
            } else {
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            Result.failure(Exception("OTP verification error: ${e.message}"))
        }
    }

    /**
     * Returns exactly what sendForgotPasswordLink returns for this email.
     */
    suspend fun requestPasswordResetOtp(email: String): Result<String> =
        withContext(Dispatchers.IO) {
            sendForgotPasswordLink(email)
        }

}
