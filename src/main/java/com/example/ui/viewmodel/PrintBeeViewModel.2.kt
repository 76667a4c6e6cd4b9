package com.example.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.PrintBeeRepository
import com.example.data.repository.SessionValidationResult
import com.example.data.session.SessionManager
import com.example.data.session.SessionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PrintBeeViewModel(context: Context) : ViewModel() {
    internal val repository: PrintBeeRepository = PrintBeeRepository(context)
    private val sessionManager = SessionManager(context)

    // One-time UI message; cleared by clearUiMessage()
    private val _uiMessage = MutableStateFlow<UiMessage?>(null)

    // Active print code error and loading state
    private val _printJobError = MutableStateFlow<String?>(null)
    private val _isPrintJobAuthError = MutableStateFlow(false)
    private val _isPrintJobLoading = MutableStateFlow(false)

    // Cooldown timers (seconds remaining)
    private val _emailCooldownSec = MutableStateFlow(0)
    private val _whatsappCooldownSec = MutableStateFlow(0)
    private var whatsappCooldownJob: kotlinx.coroutines.Job? = null
    private var emailCooldownJob: kotlinx.coroutines.Job? = null


    private fun startEmailCooldown(seconds: Int) {
        // Cancels any earlier countdown so two loops never decrement the same counter. Two running
        // loops would make 60 seconds drain in about 30.
        emailCooldownJob?.cancel()
        _emailCooldownSec.value = seconds
        emailCooldownJob = viewModelScope.launch {
            // A start of 60 reaches 0 after about 60 ticks. A start of 0 or less ends the loop at
            // once.
            while (_emailCooldownSec.value > 0) {
                kotlinx.coroutines.delay(1_000)
                _emailCooldownSec.value = _emailCooldownSec.value - 1
            }
        }
    }

    private fun startWhatsappCooldown(seconds: Int = 60) {
        whatsappCooldownJob?.cancel()
        _whatsappCooldownSec.value = seconds
        whatsappCooldownJob = viewModelScope.launch {
            while (_whatsappCooldownSec.value > 0) {
                kotlinx.coroutines.delay(1_000)
                _whatsappCooldownSec.value = _whatsappCooldownSec.value - 1
            }
        }
    }

    // ─── SESSION & INIT ───────────────────────────────────────────────────────────

    fun clearUiMessage() {
        _uiMessage.value = null
    }

    /**
     * Non-blocking startup session check.
     * Session state is emitted by [SessionManager.sessionState]; callers should observe it.
     */
    fun checkSessionOnStartup(onResult: (SessionState) -> Unit = {}) {
        viewModelScope.launch {
            // Falls back to the cached user when the server check times out or fails
            fun applyCachedSession() {
                val cachedUser = sessionManager.getCachedUser()
                if (cachedUser != null) {
                    sessionManager.setSessionState(SessionState.AUTHENTICATED(cachedUser))
                } else {
                    sessionManager.setSessionState(SessionState.UNAUTHENTICATED)
                }
            }

            try {
                val result = kotlinx.coroutines.withTimeoutOrNull(5_000) {
                    repository.validateStartupSessionInBackground()
                }
                // withTimeoutOrNull returns null only on the 5-second timeout, which is when the
                // cached user is applied. A non-null result leaves the session state untouched
                // here.
                if (result == null) applyCachedSession()
            } catch (e: java.util.concurrent.CancellationException) {
                // Rethrown so viewModelScope cancellation stops this coroutine instead of being
                // treated as a failed check and falling back to the cached user.
                throw e
            } catch (_: Exception) {
                applyCachedSession()
            }
            // Runs after the server check or either fallback, so the dashboard loads only for an
            // authenticated session.
            if (sessionManager.sessionState.value is SessionState.AUTHENTICATED) {
                refreshDashboard()
            }
            onResult(sessionManager.sessionState.value)
        }
    }

    /** Boolean variant of the startup session check. */
    fun checkSessionOnStartupLegacy(onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val result = repository.validateSessionWithServer()
            // Any result other than Success counts as invalid.
            val isValid = result is SessionValidationResult.Success
            if (isValid) refreshDashboard()
            onResult(isValid)
        }
    }

    fun retryStartupSessionCheck(onResult: (SessionState) -> Unit = {}) {
        checkSessionOnStartup(onResult)
    }

    fun refreshDashboard() {
        fetchWalletBalance()
        fetchPrintJobs()
        fetchTransactions()
        fetchCollegeStatus()
    }

    fun fetchActivePrintJob() {
        viewModelScope.launch {
            _isPrintJobLoading.value = true
            // Stale errors are cleared so an old message is not shown while the new request loads.
            _printJobError.value = null
            _isPrintJobAuthError.value = false

            val result = repository.fetchActivePrintJob()
            // Loading is cleared before the result is examined, on both success and failure.
            _isPrintJobLoading.value = false

            result
                .onSuccess {
                    _printJobError.value = null
                    _isPrintJobAuthError.value = false
                }.onFailure { e ->
                    // For the Active Print Code card we show a concise, actionable message.
                    if (e is IllegalAccessException || e.message?.contains("Session expired", ignoreCase = true) == true) {
                        // Auth errors are an IllegalAccessException, or any message containing
                        // "Session expired" in any case.
                        _isPrintJobAuthError.value = true
                        _printJobError.value = "Session expired. Please log in again to view your active print codes."
                    } else {
                        _isPrintJobAuthError.value = false
                        _printJobError.value = e.message ?: "Failed to retrieve active print code from server."
                    }
                }
        }
    }

    fun fetchCollegeStatus() {
        viewModelScope.launch {
            repository.fetchCollegeStatus()
        }
    }
}
