package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.PrintBeeRepository
import com.example.util.MobileUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PrintBeeViewModel(private val repository: PrintBeeRepository) : ViewModel() {
    private var emailCooldownJob: Job? = null
    private var whatsappCooldownJob: Job? = null

    private val _isLoading = MutableStateFlow(false)
    private val _uiMessage = MutableStateFlow<UiMessage?>(null)
    private val _walletError = MutableStateFlow<String?>(null)
    private val _registrationStep = MutableStateFlow(1)
    private val _regName = MutableStateFlow("")
    private val _regMobile = MutableStateFlow("")
    private val _regEmail = MutableStateFlow("")
    private val _regEmailToken = MutableStateFlow("")
    private val _regWhatsappToken = MutableStateFlow("")
    private val _regEmailOtpId = MutableStateFlow<Int?>(null)
    private val _regWhatsappOtpId = MutableStateFlow<Int?>(null)
    private val _emailCooldownSec = MutableStateFlow(0)
    private val _whatsappCooldownSec = MutableStateFlow(0)
    fun fetchWalletBalance() {
        viewModelScope.launch {
            repository.fetchWalletBalance().onSuccess {
                _walletError.value = null
            }.onFailure { error ->
                _walletError.value = error.message ?: "Failed to load wallet balance from server"
            }
        }
    }
    fun fetchPrintJobs() {
        viewModelScope.launch {
            // The active job is fetched first, and the job list only after it finishes.
            fetchActivePrintJob()
            repository.fetchPrintJobs()
        }
    }
    fun fetchTransactions() {
        viewModelScope.launch {
            repository.fetchTransactions()
        }
    }
    fun login(identifier: String, password: String, onSuccess: () -> Unit) {
        if (identifier.isBlank() || password.isBlank()) {
            _uiMessage.value = UiMessage.Error("Please enter your email/mobile and password")
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            val result = repository.login(identifier, password)
            // Loading is cleared before the result is handled, so it is also reset on failure.
            _isLoading.value = false
            result.onSuccess { loggedUser ->
                _walletError.value = null
                _uiMessage.value = UiMessage.Success("Welcome back, ${loggedUser.name}!")
                refreshDashboard()
                // The caller's callback runs only after the dashboard refresh has been started.
                onSuccess()
            }.onFailure { error ->
                _uiMessage.value = UiMessage.Error(error.message ?: "Login failed. Please check credentials.")
            }
        }
    }
    /**
     * No range check is done on the step value.
     */
    fun setRegistrationStep(step: Int) {
        _registrationStep.value = step
    }
    fun resetRegistrationFlow() {
        _registrationStep.value = 1
        _regName.value = ""
        _regMobile.value = ""
        _regEmail.value = ""
        _regEmailToken.value = ""
        _regWhatsappToken.value = ""
        _regEmailOtpId.value = null
        _regWhatsappOtpId.value = null

        // The countdown jobs are cancelled before the counters are zeroed, so neither job can
        // start from a stale value after the reset.
        emailCooldownJob?.cancel()
        whatsappCooldownJob?.cancel()
        _emailCooldownSec.value = 0
        _whatsappCooldownSec.value = 0
    }
    fun sendRegistrationEmailOtp(
        name: String,
        mobile: String,
        email: String,
        onSuccess: () -> Unit = {}
    ) {
        val cleanName = name.trim()
        val cleanMobile = MobileUtils.normalizeIndianMobile(mobile)
        val cleanEmail = email.trim().lowercase()
        // The mobile number is validated after normalization. The email only needs to contain "@".
        if (cleanName.isBlank() || !MobileUtils.isValidIndianMobile(cleanMobile) || !cleanEmail.contains("@")) {
            _uiMessage.value = UiMessage.Error("Please enter your name, a valid 10-digit Indian mobile number, and your email address.")
            return
        }
        // The cooldown check runs after validation, so invalid input reports the validation error
        // even while a resend is blocked.
        if (_emailCooldownSec.value > 0) {
            _uiMessage.value = UiMessage.Error("Please wait ${_emailCooldownSec.value}s before requesting a new email OTP.")
            return
        }

        // These fields are stored before the request, so they keep the new values even if sending
        // fails.
        _regName.value = cleanName
        _regMobile.value = cleanMobile
        _regEmail.value = cleanEmail

        viewModelScope.launch {
            _isLoading.value = true
            val result = repository.sendRegistrationEmailOtp(cleanEmail, cleanName, cleanMobile)
            _isLoading.value = false
            result.onSuccess { response ->
                _regEmailOtpId.value = response.otpId
                // Fall back to 60s when the server gives no cooldown
                val cooldown = response.cooldown ?: response.resendAfter ?: 60
                // `cooldown` wins over `resendAfter`. For example, cooldown 30 and resendAfter 45
                // gives a 30s wait.
                startEmailCooldown(cooldown)
                _uiMessage.value = UiMessage.Success("OTP sent to $cleanEmail. Please check your inbox.")
                // The flow moves to step 2 only after a successful send.
                _registrationStep.value = 2
                onSuccess()
            }.onFailure { error ->
                _uiMessage.value = UiMessage.Error(error.message ?: "Failed to send email OTP.")
            }
        }
    }
}
