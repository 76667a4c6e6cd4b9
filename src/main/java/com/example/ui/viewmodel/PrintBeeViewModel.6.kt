package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.PrintBeeRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

// Password reset flow (sending the link, requesting a code, verifying a code and
// resetting the password) and logging out.
class PrintBeeViewModel : ViewModel() {

    private val repository = PrintBeeRepository()

    private val _isLoading   = MutableStateFlow(false)
    private val _uiMessage   = MutableStateFlow<UiMessage?>(null)
    private val _walletError = MutableStateFlow<String?>(null)

    fun sendForgotPasswordLink(email: String, onSuccess: () -> Unit) {
        val cleanEmail = email.trim().lowercase()
        if (cleanEmail.isBlank() || !cleanEmail.contains("@")) {
            _uiMessage.value = UiMessage.Error("Please enter a valid registered email address.")
            return
        }
        // Validation runs before launching, so rejected input never sets the loading flag.
        viewModelScope.launch {
            _isLoading.value = true
            // Each result branch clears the loading flag first, so it is already false when the
            // message is set or onSuccess runs.
            repository.sendForgotPasswordLink(cleanEmail)
                .onSuccess { msg ->
                    _isLoading.value = false
                    onSuccess()
                }
                .onFailure { e ->
                    _isLoading.value = false
                    _uiMessage.value = UiMessage.Error(e.message ?: "Unable to send reset link.")
                }
        }
    }
    fun requestPasswordResetOtp(email: String, onSuccess: () -> Unit) {
        val cleanEmail = email.trim().lowercase()
        if (cleanEmail.isBlank() || !cleanEmail.contains("@")) {
            _uiMessage.value = UiMessage.Error("Please enter a valid registered email address")
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            repository.requestPasswordResetOtp(cleanEmail)
                .onSuccess { msg ->
                    _isLoading.value = false
                    _uiMessage.value = UiMessage.Success(msg)
                    onSuccess()
                }
                .onFailure { e ->
                    _isLoading.value = false
                    _uiMessage.value = UiMessage.Error(e.message ?: "Failed to send reset code.")
                }
        }
    }

    fun verifyPasswordResetOtp(email: String, otp: String, onSuccess: () -> Unit) {
        val cleanOtp = otp.trim()
        // Only the length is checked, after trimming the ends. Whether the code is correct is left
        // to the repository call.
        if (cleanOtp.length != 6) {
            _uiMessage.value = UiMessage.Error("Please enter the 6-digit verification code")
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            repository.verifyPasswordResetOtp(email, cleanOtp)
                .onSuccess { msg ->
                    _isLoading.value = false
                    _uiMessage.value = UiMessage.Success(msg)
                    onSuccess()
                }
                .onFailure { e ->
                    _isLoading.value = false
                    _uiMessage.value = UiMessage.Error(e.message ?: "Invalid or expired code.")
                }
        }
    }

    fun resetPassword(
        email: String,
        otp: String,
        newPass: String,
        confirmPass: String,
        onSuccess: () -> Unit
    ) {
        // Length is checked before the match, so a 4-character password typed twice is reported as
        // too short. Both fields are still passed to the repository.
        if (newPass.length < 6) {
            _uiMessage.value = UiMessage.Error("Password must be at least 6 characters")
            return
        }
        if (newPass != confirmPass) {
            _uiMessage.value = UiMessage.Error("Passwords do not match")
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            repository.resetPassword(email, otp, newPass, confirmPass)
                .onSuccess { msg ->
                    _isLoading.value = false
                    _uiMessage.value = UiMessage.Success(msg)
                    onSuccess()
                }
                .onFailure { e ->
                    _isLoading.value = false
                    _uiMessage.value = UiMessage.Error(e.message ?: "Failed to reset password.")
                }
        }
    }

    fun logout(onLoggedOut: () -> Unit) {
        viewModelScope.launch {
            // The wallet error is cleared only after logout returns, so it is already null when
            // onLoggedOut runs.
            repository.logout()
            _walletError.value = null
            onLoggedOut()
        }
    }
}
