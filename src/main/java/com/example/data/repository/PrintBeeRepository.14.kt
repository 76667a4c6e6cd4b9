package com.example.data.repository

import com.example.data.model.User
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PrintBeeRepository @Inject constructor(
    private val api: PrintBeeApiService,
    private val dataStore: UserPreferencesDataStore
) {
    // ─── Auth ────────────────────────────────────────────────────────────────

    /** Verifies the WhatsApp OTP on the IO dispatcher and returns the resulting token. */
    suspend fun verifyRegistrationWhatsappOtp(
        mobile: String,
        otp: String,
        otpId: Int? = null,
        emailToken: String? = null,
        email: String? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        // Server rejections and missing fields become a failed Result rather than escaping as
        // exceptions.
        runCatching {
            val res = api.verifyRegistrationWhatsappOtp(
                mobile = mobile, otp = otp, otpId = otpId,
                emailToken = emailToken, email = email
            )
            if (!res.success) error(res.error?.message ?: "Invalid WhatsApp OTP")
            val token = res.data?.whatsappToken ?: error("reg token not found")
            // The client starts sending this token right away, though nothing persists it.
            api.setAuthToken(token)
            token
        }
    }

    /**
     * Completes registration with the user's data and the email and WhatsApp tokens,
     * running on the IO dispatcher.
     */
    suspend fun completeRegistrationWithProofs(
        name: String,
        mobile: String,
        email: String,
        pass: String,
        otpId: Int,
        emailToken: String,
        whatsappToken: String
    ): Result<User> = withContext(Dispatchers.IO) {
        runCatching {
            val res = api.completeRegistrationWithProofs(
                name = name, email = email, mobile = mobile, pass = pass,
                otpId = otpId, emailToken = emailToken, whatsappToken = whatsappToken
            )
            if (!res.success) error(res.error?.message ?: "Registration failed")
            val u = res.data?.user ?: error("User data not found")
            // res.data is known non-null here because a null would already have failed the line
            // above.
            val token = res.data.accessToken ?: error("Token not found")
            // The client gets the token before DataStore does, so if saving throws it keeps the
            // token while the call returns a failure.
            api.setAuthToken(token)
            // Store the user and token in DataStore
            dataStore.saveUserAuth(
                UserEntity(userId = u.id, name = u.name, phone = u.mobile, email = u.email),
                token,
                mobile = u.mobile,
                photo = u.photo,
                upi = u.upi
            )
            u
        }
    }
}
