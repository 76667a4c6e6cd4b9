package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.User
import com.example.data.repository.PrintBeeRepository
import com.example.util.MobileUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PrintBeeViewModel(
    private val repository: PrintBeeRepository
) : ViewModel() {

    private val _isLoading = MutableStateFlow(false)
    private val _uiMessage = MutableStateFlow<UiMessage?>(null)
    private val _registrationStep = MutableStateFlow(1)
    private val _regName = MutableStateFlow("")
    private val _regMobile = MutableStateFlow("")
    private val _regEmail = MutableStateFlow("")
    private val _regEmailToken = MutableStateFlow("")
    private val _regWhatsappToken = MutableStateFlow("")
    private val _regEmailOtpId = MutableStateFlow<Int?>(null)
    private val _regWhatsappOtpId = MutableStateFlow<Int?>(null)

    /**
     * Verify registration WhatsApp OTP.
     */
    fun verifyRegistrationWhatsappOtp(otp: String, onSuccess: () -> Unit) {
        // Trimmed before the length check, so " 123456 " passes; only the length is checked here,
        // not that every character is a digit.
        val cleanOtp = otp.trim()
        if (cleanOtp.length != 6) {
            _uiMessage.value = UiMessage.Error("Please enter the 6-digit WhatsApp OTP.")
            return
        }
        // These are read before launching so the request uses the values present when the user
        // submitted.
        val rawMobile = _regMobile.value
        val cleanMobile = MobileUtils.normalizeIndianMobile(rawMobile)
        val waOtpId = _regWhatsappOtpId.value
        val emailToken = _regEmailToken.value
        val currentEmail = _regEmail.value

        viewModelScope.launch {
            _isLoading.value = true
            val result = repository.verifyRegistrationWhatsappOtp(cleanMobile, cleanOtp, waOtpId, emailToken, currentEmail)
            _isLoading.value = false
            result.fold(
                onSuccess = { token ->
                    _regWhatsappToken.value = token
                    _uiMessage.value = UiMessage.Success("WhatsApp verified! Set your account password.")
                    _registrationStep.value = 4
                    onSuccess()
                },
                onFailure = { e ->
                    _uiMessage.value = UiMessage.Error(e.message ?: "Invalid WhatsApp OTP.")
                }
            )
        }
    }

    /**
     * Complete registration with email & WhatsApp verification tokens, and set user password.
     */
    fun completeRegistration(password: String, confirmPassword: String, onSuccess: (User) -> Unit) {
        // Length is checked before matching, so a short mismatched pair reports the length error.
        if (password.length < 6) {
            _uiMessage.value = UiMessage.Error("Password must be at least 6 characters.")
            return
        }
        if (password != confirmPassword) {
            _uiMessage.value = UiMessage.Error("Passwords do not match.")
            return
        }
        val name = _regName.value
        val rawMobile = _regMobile.value
        val cleanMobile = MobileUtils.normalizeIndianMobile(rawMobile)
        val currentEmail = _regEmail.value
        // Falls back to the WhatsApp OTP record when no email OTP record exists
        val emailOtpId = _regEmailOtpId.value ?: _regWhatsappOtpId.value ?: 0
        val emailToken = _regEmailToken.value
        val waToken = _regWhatsappToken.value

        // Reached when neither OTP ID was ever set, because of the 0 fallback above, or when an ID
        // is not positive; verification restarts at step 2.
        if (emailOtpId <= 0) {
            _uiMessage.value = UiMessage.Error("Registration OTP record ID is missing. Please restart OTP verification.")
            _registrationStep.value = 2
            return
        }
        // Email is checked before WhatsApp, so the user is sent back to the earliest incomplete
        // step: 2 before 3.
        if (emailToken.isBlank()) {
            _uiMessage.value = UiMessage.Error("Email verification is incomplete. Please complete email OTP verification.")
            _registrationStep.value = 2
            return
        }
        if (waToken.isBlank()) {
            _uiMessage.value = UiMessage.Error("WhatsApp verification is incomplete. Please complete WhatsApp OTP verification.")
            _registrationStep.value = 3
            return
        }

        // Every check above runs before the coroutine starts, so a rejected submit never toggles
        // loading.
        viewModelScope.launch {
            _isLoading.value = true
            val finalResult = repository.completeRegistrationWithProofs(
                name = name,
                mobile = cleanMobile,
                email = currentEmail,
                password = password,
                emailOtpId = emailOtpId,
                emailVerificationToken = emailToken,
                whatsappVerificationToken = waToken
            )
            _isLoading.value = false
            finalResult.fold(
                onSuccess = { user ->
                    _uiMessage.value = UiMessage.Success("Registration complete! Welcome, ${user.name}!")
                    resetRegistrationFlow()
                    refreshDashboard()
                    onSuccess(user)
                },
                onFailure = { e ->
                    _uiMessage.value = UiMessage.Error(e.message ?: "Registration completion failed.")
                }
            )
        }
    }

    /**
     * Register a new user.
     */
    fun register(name: String, mobile: String, email: String, password: String, onSuccess: () -> Unit) {
        // All four fields must hold a non-whitespace character; whitespace-only input is treated
        // as empty.
        if (name.isNotBlank() && mobile.isNotBlank() && email.isNotBlank() && password.isNotBlank()) {
            viewModelScope.launch {
                _isLoading.value = true
                val result = repository.register(name, mobile, email, password)
                _isLoading.value = false
                result.fold(
                    onSuccess = { user ->
                        _uiMessage.value = UiMessage.Success("Registration successful! Please verify OTP.")
                        onSuccess()
                    },
                    onFailure = { error ->
                        _uiMessage.value = UiMessage.Error(error.message ?: "Registration failed.")
                    }
                )
            }
        } else {
            _uiMessage.value = UiMessage.Error("Please fill in all fields")
        }
    }

    /**
     * Verify the email OTP.
     */
    fun verifyEmailOtp(email: String, otp: String, onSuccess: () -> Unit) {
        // The OTP is not trimmed here, and any four or more characters are sent to the repository.
        if (otp.length >= 4) {
            viewModelScope.launch {
                _isLoading.value = true
                val result = repository.verifyEmailOtp(email, otp)
                _isLoading.value = false
                result.fold(
                    onSuccess = {
                        _uiMessage.value = UiMessage.Success("Email verified successfully!")
                        onSuccess()
                    },
                    onFailure = { error ->
                        _uiMessage.value = UiMessage.Error(error.message ?: "Invalid OTP.")
                    }
                )
            }
        } else {
            _uiMessage.value = UiMessage.Error("Please enter valid OTP")
        }
    }

}
