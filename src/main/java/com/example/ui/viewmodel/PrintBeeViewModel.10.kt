package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.KioskBeginCodeData
import com.example.data.model.KioskClaimData
import com.example.data.model.KioskConfirmData
import com.example.data.model.KioskConnectData
import com.example.data.repository.PrintBeeRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PrintBeeViewModel : ViewModel() {

    private val repository = PrintBeeRepository()

    private val _isLoading = MutableStateFlow(false)

    private val _uiMessage = MutableStateFlow<UiMessage?>(null)

    private val _collegeBonusStep = MutableStateFlow(1)

    private val _collegeEnrollmentInput = MutableStateFlow("")

    private val _collegeEmailInput = MutableStateFlow("")

    private val _collegeOtpInput = MutableStateFlow("")

    private val _kioskConnectData = MutableStateFlow<KioskConnectData?>(null)
    private val kioskConnectData: StateFlow<KioskConnectData?> = _kioskConnectData
    private var isKioskConnectInFlight = false

    fun getKioskConnectData(): StateFlow<KioskConnectData?> = kioskConnectData

    /**
     * Returns the college bonus flow to step 1 with all three inputs empty.
     */
    fun resetCollegeBonusFlow() {
        _collegeBonusStep.value = 1
        _collegeEnrollmentInput.value = ""
        _collegeEmailInput.value = ""
        _collegeOtpInput.value = ""
    }

    // ─── Kiosk Mode ──────────────────────────────────────────────────────────

    fun connectKiosk(qrToken: String, reservationToken: String?, onSuccess: (KioskConnectData) -> Unit) {
        // A second connect while one is running is dropped, not queued, so the callback fires at
        // most once per running request.
        if (isKioskConnectInFlight) return
        viewModelScope.launch {
            isKioskConnectInFlight = true
            _isLoading.value = true
            try {
                repository.connectKiosk(qrToken, reservationToken)
                    .onSuccess { data ->
                        _kioskConnectData.value = data
                        // Runs after the cached connect data is set, so the callback can read the
                        // new session from the flow.
                        onSuccess(data)
                    }
                    .onFailure { e ->
                        _kioskConnectData.value = null
                        // An IllegalAccessException from the repository means a login prompt; an
                        // IllegalStateException shows its own message, falling back to the generic
                        // unavailable text.
                        val msg = when (e) {
                            is IllegalAccessException -> "Please log in to connect to the kiosk."
                            is IllegalStateException -> e.message ?: "Kiosk is currently unavailable."
                            else -> e.message ?: "Unable to connect to kiosk."
                        }
                        _uiMessage.value = UiMessage.Error(msg)
                    }
            } finally {
                // Cleared in finally so a failure or cancellation never leaves later connect
                // attempts blocked.
                isKioskConnectInFlight = false
                _isLoading.value = false
            }
        }
    }

    fun beginCodeKiosk(qrToken: String, reservationToken: String?, onSuccess: (KioskBeginCodeData) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            repository.beginCodeKiosk(qrToken, reservationToken)
                .onSuccess { data -> onSuccess(data) }
                .onFailure { e ->
                    _kioskConnectData.value = null
                    _uiMessage.value = UiMessage.Error(e.message ?: "Kiosk reservation expired.")
                }
            _isLoading.value = false
        }
    }

    fun claimKioskPrint(qrToken: String, reservationToken: String?, printCode: String, onSuccess: (KioskClaimData) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            repository.claimKioskPrint(qrToken, reservationToken, printCode)
                .onSuccess { data ->
                    data.printJob?.let { repository.setActiveJob(it) }
                    onSuccess(data)
                }
                .onFailure { e ->
                    _uiMessage.value = UiMessage.Error(e.message ?: "Failed to claim print job.")
                }
            _isLoading.value = false
        }
    }

    fun confirmKioskPrint(claimToken: String, onSuccess: (KioskConfirmData) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            repository.confirmKioskPrint(claimToken)
                .onSuccess { data -> onSuccess(data) }
                .onFailure { e ->
                    _uiMessage.value = UiMessage.Error(e.message ?: "Failed to confirm printing.")
                }
            _isLoading.value = false
        }
    }

    /** Clears the cached kiosk session. */
    fun clearKioskSession() {
        _kioskConnectData.value = null
    }
}
