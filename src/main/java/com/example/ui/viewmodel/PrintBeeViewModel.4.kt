package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.PrintBeeRepository
import com.example.util.MobileUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PrintBeeViewModel : ViewModel() {

    private val repository = PrintBeeRepository()

    // --------------------------------------------------------
    // PRIVATE STATE FLOWS (Internal Mutable)
    // --------------------------------------------------------

    // UI Loading / Feedback
    private val _isLoading = MutableStateFlow(false)
    private val _uiMessage = MutableStateFlow<UiMessage?>(null)

    // Registration Flow States
    private val _registrationStep = MutableStateFlow(1)
    private val _regName = MutableStateFlow("")
    private val _regMobile = MutableStateFlow("")
    private val _regEmail = MutableStateFlow("")
    private val _regEmailToken = MutableStateFlow("")
    private val _regEmailOtpId = MutableStateFlow<Int?>(null)
    private val _regWhatsappOtpId = MutableStateFlow<Int?>(null)
    
    // OTP Cooldowns
    private val _emailCooldownSec = MutableStateFlow(0)
    private val _whatsappCooldownSec = MutableStateFlow(0)

    fun resendRegistrationEmailOtp() {
        // An active cooldown rejects the resend before any network call.
        if (_emailCooldownSec.value > 0) {
            _uiMessage.value = UiMessage.Error("Please wait ${_emailCooldownSec.value}s before resending email OTP.")
            return
        }
        val email = _regEmail.value
        val name = _regName.value
        val mobile = MobileUtils.normalizeIndianMobile(_regMobile.value)

        if (email.isBlank()) {
            _uiMessage.value = UiMessage.Error("Email address missing.")
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            val result = repository.sendRegistrationEmailOtp(email, name, mobile)
            _isLoading.value = false
            result.onSuccess { response ->
                _regEmailOtpId.value = response.otpId
                // Uses the server's cooldown first, then resendAfter, and 60 seconds if neither is
                // present.
                val cd = response.cooldown ?: response.resendAfter ?: 60
                startEmailCooldown(cd)
                _uiMessage.value = UiMessage.Success("A fresh OTP has been sent to $email.")
            }.onFailure { e ->
                _uiMessage.value = UiMessage.Error(e.message ?: "Failed to resend email OTP.")
            }
        }
    }

    // --------------------------------------------------------
    // REGISTRATION ACTIONS
    // --------------------------------------------------------
    fun verifyRegistrationEmailOtp(otp: String, onSuccess: () -> Unit = {}) {
        val cleanOtp = otp.trim()
        // Only the length is checked after trimming, so " 12345 " fails but a six-character
        // non-numeric code passes.
        if (cleanOtp.length != 6) {
            _uiMessage.value = UiMessage.Error("Please enter the 6-digit email OTP.")
            return
        }

        // These values are read once, before the coroutine starts, so later edits do not affect
        // this request.
        val email = _regEmail.value
        val mobile = MobileUtils.normalizeIndianMobile(_regMobile.value)
        val emailOtpId = _regEmailOtpId.value

        viewModelScope.launch {
            _isLoading.value = true
            // Step 1: Verify Email OTP
            val verifyResult = repository.verifyRegistrationEmailOtp(email, cleanOtp, mobile, emailOtpId)
            if (verifyResult.isFailure) {
                // Loading must be reset before the early return, or the indicator would stay on
                // after a failed verify.
                _isLoading.value = false
                val errorMsg = verifyResult.exceptionOrNull()?.message ?: "Invalid email OTP."
                _uiMessage.value = UiMessage.Error(errorMsg)
                return@launch
            }

            // A successful verify with no token value stores an empty string, and that empty value
            // is also passed to the send call below.
            val emailToken = verifyResult.getOrNull() ?: ""
            _regEmailToken.value = emailToken

            // Step 2: Send Registration WhatsApp OTP
            val waResult = repository.sendRegistrationWhatsappOtp(email, mobile, emailToken, emailOtpId, _regName.value)
            // Loading stays on across both the verify and the send calls and is cleared once here,
            // after the send.
            _isLoading.value = false

            waResult.onSuccess { response ->
                _regWhatsappOtpId.value = response.otpId
                // Unlike the email resend, only cooldown is read here, so resendAfter is ignored
                // and 60 seconds is the fallback.
                val cd = response.cooldown ?: 60
                startWhatsappCooldown(cd)
                // Only "sms", in any letter case, is shown as SMS, and any other channel value is
                // shown as WhatsApp.
                val channelType = if (response.channel.equals("sms", ignoreCase = true)) "SMS" else "WhatsApp"
                _uiMessage.value = UiMessage.Success("Email verified! 6-digit code sent via $channelType to $mobile.")
                _registrationStep.value = 3
                onSuccess()
            }.onFailure {
                // Proceed to the mobile step even if sending the code failed
                _uiMessage.value = UiMessage.Success("Email verified! Enter the code sent to your mobile/WhatsApp.")
                _registrationStep.value = 3
                onSuccess()
            }
        }
    }

    fun resendRegistrationWhatsappOtp(onSuccess: () -> Unit = {}) {
        if (_whatsappCooldownSec.value > 0) {
            _uiMessage.value = UiMessage.Error("Please wait ${_whatsappCooldownSec.value}s before resending WhatsApp OTP.")
            return
        }
        val email = _regEmail.value
        val mobile = MobileUtils.normalizeIndianMobile(_regMobile.value)
        val token = _regEmailToken.value

        viewModelScope.launch {
            _isLoading.value = true
            // Passes no email OTP id here, unlike the send after email verification, which passes
            // the stored one.
            val result = repository.sendRegistrationWhatsappOtp(email, mobile, token, null, _regName.value)
            _isLoading.value = false

            result.onSuccess { response ->
                _regWhatsappOtpId.value = response.otpId
                val cd = response.cooldown ?: 60
                startWhatsappCooldown(cd)
                val channelType = if (response.channel.equals("sms", ignoreCase = true)) "SMS" else "WhatsApp"
                _uiMessage.value = UiMessage.Success("Fresh 6-digit OTP sent via $channelType to $mobile.")
                onSuccess()
            }.onFailure { e ->
                _uiMessage.value = UiMessage.Error(e.message ?: "Failed to resend WhatsApp OTP.")
            }
        }
    }
}
