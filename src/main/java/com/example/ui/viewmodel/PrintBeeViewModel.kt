/*
 * Holds the screen state for the printing app and turns user actions into calls on
 * PrintBeeRepository and SessionManager. Session and server-data flows are passed straight through
 * from those two objects. Local MutableStateFlows carry loading flags, one-shot messages, print
 * options, the uploaded job, the price quote and the step counters for the registration and
 * college-bonus flows. Each action checks its input first, then launches on viewModelScope, sets
 * _isLoading around the suspend call and maps the Result to a UiMessage, a callback or both. A
 * print runs upload, then pricing, then wallet payment or gateway order and verification, and each
 * step reads the job and quote the step before it stored.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.model.CashfreeOrderResponse
import com.example.data.model.KioskBeginCodeData
import com.example.data.model.KioskClaimData
import com.example.data.model.KioskConfirmData
import com.example.data.model.KioskConnectData
import com.example.data.model.PaperSize
import com.example.data.model.PriceCalculationResponse
import com.example.data.model.PrintJob
import com.example.data.model.PrintMode
import com.example.data.model.RechargeOffer
import com.example.data.model.Sides
import com.example.data.model.User
import com.example.data.model.Wallet
import com.example.data.model.WalletTransaction
import com.example.data.repository.PrintBeeRepository
import com.example.data.repository.SessionValidationResult
import com.example.data.session.SessionManager
import com.example.data.session.SessionState
import com.example.util.MobileUtils
import kotlin.math.abs

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Both dependencies are supplied by the caller, and this class only reads and writes their flows
 * and methods. Every coroutine here is launched in viewModelScope, so all of them are cancelled
 * when the view model is cleared.
 */
class PrintBeeViewModel(
    private val repository: PrintBeeRepository,
    private val sessionManager: SessionManager
) : ViewModel() {




    // Session flows
    val currentUser: StateFlow<User?> = sessionManager.currentUser
    /**
     * init reads this value once to decide whether to load the dashboard straight away.
     */
    val isLoggedIn: StateFlow<Boolean> = sessionManager.isLoggedIn
    /**
     * checkSessionOnStartup reads this after its server check to decide whether to refresh the
     * dashboard and what to report.
     */
    val sessionState: StateFlow<SessionState> = sessionManager.sessionState
    /**
     * Written only through setAppTheme, which saves the choice in the session manager, and the new
     * value is read back from there.
     */
    val appTheme: StateFlow<SessionManager.AppTheme> = sessionManager.themePreference

    // Flows from repository
    val wallet: StateFlow<Wallet?> = repository.wallet
    /**
     * Reloaded by fetchTransactions, refreshHistory and refreshDashboard.
     */
    val transactions: StateFlow<List<WalletTransaction>> = repository.transactions
    // Print jobs known to the session.
    val printJobs: StateFlow<List<PrintJob>> = repository.printJobs
    /**
     * Set through repository.setActiveJob, which selectActiveJob and a successful kiosk claim both
     * call.
     */
    val activePrintJob: StateFlow<PrintJob?> = repository.activePrintJob
    /**
     * Filled by fetchRechargeOffers. The offer the user picks is held separately in
     * selectedOfferId.
     */
    val rechargeOffers: StateFlow<List<RechargeOffer>> = repository.rechargeOffers

    // Loading and messages
    // UI Loading / Feedback
    private val _isLoading = MutableStateFlow(false)
    // True while a request is being executed.
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * UI feedback messages
     */
    // One-time UI message; cleared by clearUiMessage()
    private val _uiMessage = MutableStateFlow<UiMessage?>(null)
    // Message shown when an operation completes or fails.
    val uiMessage: StateFlow<UiMessage?> = _uiMessage.asStateFlow()

    /**
     * Replaced as a whole at each upload stage: PREPARING before the request, UPLOADING on every
     * progress callback, then PROCESSING and COMPLETE on success or ERROR on failure.
     */
    private val _uploadProgress = MutableStateFlow(UploadProgressState())
    val uploadProgress: StateFlow<UploadProgressState> = _uploadProgress.asStateFlow()

    private val _isPaymentSubmitting = MutableStateFlow(false)
    val isPaymentSubmitting: StateFlow<Boolean> = _isPaymentSubmitting.asStateFlow()

    // Section-specific errors
    private val _walletError = MutableStateFlow<String?>(null)
    /**
     * Set only by fetchWalletBalance on failure. It is cleared when a wallet fetch succeeds, on
     * login and on logout.
     */
    val walletError: StateFlow<String?> = _walletError.asStateFlow()

    // Active print code error and loading state
    private val _printJobError = MutableStateFlow<String?>(null)
    /**
     * Written only by fetchActivePrintJob. It is reset to null at the start of every fetch, so a
     * stale error does not stay on screen while a new request runs.
     */
    val printJobError: StateFlow<String?> = _printJobError.asStateFlow()

    private val _isPrintJobAuthError = MutableStateFlow(false)
    /**
     * Lets the active-code card tell a login problem apart from other failures and offer sign-in
     * instead of a retry.
     */
    val isPrintJobAuthError: StateFlow<Boolean> = _isPrintJobAuthError.asStateFlow()

    private val _isPrintJobLoading = MutableStateFlow(false)
    /**
     * A separate flag from isLoading, so the active-code card can show its own spinner without
     * blocking the rest of the screen.
     */
    val isPrintJobLoading: StateFlow<Boolean> = _isPrintJobLoading.asStateFlow()

    // Active document & actions
    private val _currentDocument = MutableStateFlow<UploadedDocument?>(null)
    /**
     * Set by a successful upload or by setSelectedDocument. Its estimatedPages is overwritten with
     * the server's page count after each successful price quote.
     */
    val currentDocument: StateFlow<UploadedDocument?> = _currentDocument.asStateFlow()

    /**
     * Written by a successful upload, by each successful quote (which copies the chosen options
     * and prices into it) and by a verified payment. Both payment paths read their job token from
     * here.
     */
    private val _serverJob = MutableStateFlow<PrintJob?>(null)
    // Print job currently held for quoting, payment and verification.
    val serverJob: StateFlow<PrintJob?> = _serverJob.asStateFlow()

    // Pricing Option state
    private val _printMode = MutableStateFlow(PrintMode.BW)
    /**
     * The print options start as black and white, A4, single-sided and one copy. Each change goes
     * through updatePrintConfig, which requotes the job.
     */
    val printMode: StateFlow<PrintMode> = _printMode.asStateFlow()

    private val _paperSize = MutableStateFlow(PaperSize.A4)
    val paperSize: StateFlow<PaperSize> = _paperSize.asStateFlow()

    private val _sides = MutableStateFlow(Sides.SINGLE)
    val sides: StateFlow<Sides> = _sides.asStateFlow()

    /**
     * Kept in the range 1 to 20, because updatePrintConfig clamps every new value.
     */
    private val _copies = MutableStateFlow(1)
    // Number of copies the user wants to print.
    val copies: StateFlow<Int> = _copies.asStateFlow()

    /**
     * Set back to null at the start of every recalculatePrice call and filled only by an accepted
     * server quote. Both payment methods refuse to start while it is null.
     */
    private val _priceSummary = MutableStateFlow<PriceCalculationResponse?>(null)
    // Most recent verified price quote from server
    val priceSummary: StateFlow<PriceCalculationResponse?> = _priceSummary.asStateFlow()

    /**
     * Filled when the server creates a print or recharge order. initiateCashfreeRecharge may hand
     * this cached order back instead of creating a new one.
     */
    private val _activeCashfreeOrder = MutableStateFlow<CashfreeOrderResponse?>(null)
    // Active server-created Cashfree order for checkout.
    val activeCashfreeOrder: StateFlow<CashfreeOrderResponse?> = _activeCashfreeOrder.asStateFlow()

    // College verification for bonus
    private val _collegeBonusStep = MutableStateFlow(1) // 1: Enroll+Email, 2: OTP, 3: Success
    /**
     * Moves to 2 after the college OTP is sent and to 3 after it is verified.
     * resetCollegeBonusFlow returns it to 1.
     */
    val collegeBonusStep: StateFlow<Int> = _collegeBonusStep.asStateFlow()

    private val _collegeEnrollmentInput = MutableStateFlow("")
    val collegeEnrollmentInput: StateFlow<String> = _collegeEnrollmentInput.asStateFlow()

    private val _collegeEmailInput = MutableStateFlow("")
    val collegeEmailInput: StateFlow<String> = _collegeEmailInput.asStateFlow()

    private val _collegeOtpInput = MutableStateFlow("")
    val collegeOtpInput: StateFlow<String> = _collegeOtpInput.asStateFlow()




    // Registration Flow States
    private val _registrationStep = MutableStateFlow(1)
    /**
     * Steps as the code moves them: 1 for details, 2 after the email OTP is sent, 3 after the
     * email is verified, 4 after the mobile code is verified. completeRegistration can send it
     * back to 2 or 3 when a proof is missing.
     */
    val registrationStep: StateFlow<Int> = _registrationStep.asStateFlow()

    private val _regName = MutableStateFlow("")
    val regName: StateFlow<String> = _regName.asStateFlow()

    private val _regMobile = MutableStateFlow("")
    val regMobile: StateFlow<String> = _regMobile.asStateFlow()

    private val _regEmail = MutableStateFlow("")
    val regEmail: StateFlow<String> = _regEmail.asStateFlow()

    private val _regEmailToken = MutableStateFlow("")
    /**
     * The email proof returned by email OTP verification. The WhatsApp OTP request and
     * completeRegistration both need it.
     */
    val regEmailToken: StateFlow<String> = _regEmailToken.asStateFlow()

    private val _regWhatsappToken = MutableStateFlow("")
    /**
     * The mobile proof returned by WhatsApp OTP verification. completeRegistration refuses to run
     * while it is blank.
     */
    val regWhatsappToken: StateFlow<String> = _regWhatsappToken.asStateFlow()

    private val _regEmailOtpId = MutableStateFlow<Int?>(null)
    /**
     * The id of the server's OTP record, taken from the send responses. completeRegistration needs
     * a positive id and tries the email id first, then the WhatsApp id.
     */
    val regEmailOtpId: StateFlow<Int?> = _regEmailOtpId.asStateFlow()

    private val _regWhatsappOtpId = MutableStateFlow<Int?>(null)
    val regWhatsappOtpId: StateFlow<Int?> = _regWhatsappOtpId.asStateFlow()

    // Cooldown timers (seconds remaining)
    private val _emailCooldownSec = MutableStateFlow(0)
    /**
     * Seconds left before another email OTP may be requested. A non-zero value makes both the send
     * and resend methods return early with a wait message.
     */
    val emailCooldownSec: StateFlow<Int> = _emailCooldownSec.asStateFlow()

    private val _whatsappCooldownSec = MutableStateFlow(0)
    val whatsappCooldownSec: StateFlow<Int> = _whatsappCooldownSec.asStateFlow()

    /**
     * Holding the countdown jobs lets a restart or a flow reset cancel the countdown already
     * running, so two loops never decrement the same counter.
     */
    private var emailCooldownJob: Job? = null
    private var whatsappCooldownJob: Job? = null
    /**
     * pricingJob is the quote request in progress. pricingRequestId increases with every
     * recalculation, so a response can tell whether it is still the latest one.
     */
    private var pricingJob: Job? = null
    private var pricingRequestId: Long = 0L
    /**
     * Each in-flight flag makes its method return at once while an earlier call is still running.
     * Each flag is cleared in a finally block.
     */
    private var isKioskConnectInFlight: Boolean = false
    private var isRechargeOrderInFlight: Boolean = false
    private var isVerificationInFlight: Boolean = false




    /**
     * Loads the dashboard at creation only if the session manager already reports a login.
     * Otherwise the startup session check decides later.
     */
    init {
        viewModelScope.launch {
            if (sessionManager.isLoggedIn.value) {
                refreshDashboard()
            }
        }
    }

    /**
     * Kept private, unlike the other selections here; read through getSelectedOfferId().
     */
    private val selectedOfferId = MutableStateFlow<Long?>(null)

    /**
     * Filled by a successful kiosk connect. It is cleared by a failed connect, a failed code
     * reservation or clearKioskSession.
     */
    private val _kioskConnectData = MutableStateFlow<KioskConnectData?>(null)
    val kioskConnectData: StateFlow<KioskConnectData?> = _kioskConnectData.asStateFlow()

    enum class AuthEvent { DEMO_MODE_STARTED }

    private val _authEvent = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 1)
    /**
     * With no replay and a buffer of one, an event emitted while no one is collecting is dropped,
     * and only one event can wait for a slow collector.
     */
    val authEvent: SharedFlow<AuthEvent> = _authEvent.asSharedFlow()

    fun setAppTheme(theme: SessionManager.AppTheme) {
        sessionManager.saveThemePreference(theme)
    }

    /**
     * The result is not checked here. Offers reach the UI through rechargeOffers.
     */
    fun fetchRechargeOffers() {
        viewModelScope.launch {
            repository.fetchRechargeOffers()
        }
    }

    fun selectActiveJob(job: PrintJob?) {
        // The choice is stored in the repository, so activePrintJob reflects it for every
        // observer.
        repository.setActiveJob(job)
    }

    /**
     * Cancels any running countdown, sets the counter, then decrements it once a second until it
     * reaches zero. For example, 3 becomes 2, 1 and 0 over about three seconds. A value of 0 or
     * less leaves the loop without running.
     */
    private fun startEmailCooldown(seconds: Int) {
        emailCooldownJob?.cancel()
        _emailCooldownSec.value = seconds
        emailCooldownJob = viewModelScope.launch {
            while (_emailCooldownSec.value > 0) {
                kotlinx.coroutines.delay(1_000)
                _emailCooldownSec.value = _emailCooldownSec.value - 1
            }
        }
    }

    /**
     * The same countdown as the email timer, with a default of 60 seconds when no length is given.
     */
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
        // Must be called after the UI shows a message, because the StateFlow keeps the last
        // message until it is replaced or cleared.
        _uiMessage.value = null
    }

    /**
     * Non-blocking startup session check.
     * Session state is emitted by [SessionManager.sessionState]; callers should observe it.
     */
    fun checkSessionOnStartup(onResult: (SessionState) -> Unit = {}) {
        // The server check is limited to five seconds. On a timeout or error, the state falls back
        // to the cached user, or to unauthenticated when there is none. An authenticated result
        // then loads the dashboard, and the callback receives the final state.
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
                // withTimeoutOrNull returns null when five seconds pass. A non-null result leaves
                // the session state as the repository call set it.
                val result = kotlinx.coroutines.withTimeoutOrNull(5_000) {
                    repository.validateStartupSessionInBackground()
                }
                if (result == null) applyCachedSession()
            } catch (e: java.util.concurrent.CancellationException) {
                // Rethrown so that a cancelled viewModelScope stops this coroutine instead of
                // falling into the cached-session fallback below.
                throw e
            } catch (_: Exception) {
                // Any other failure, such as a network error, is treated like a timeout.
                applyCachedSession()
            }
            if (sessionManager.sessionState.value is SessionState.AUTHENTICATED) {
                refreshDashboard()
            }
            onResult(sessionManager.sessionState.value)
        }
    }

    /** Boolean variant of the startup session check. */
    fun checkSessionOnStartupLegacy(onResult: (Boolean) -> Unit) {
        // Only a Success result counts as valid. Network errors and unauthenticated results both
        // report false, and neither falls back to a cached user.
        viewModelScope.launch {
            val result = repository.validateSessionWithServer()
            val isValid = result is SessionValidationResult.Success
            if (isValid) refreshDashboard()
            onResult(isValid)
        }
    }

    fun retryStartupSessionCheck(onResult: (SessionState) -> Unit = {}) {
        // Runs the same startup check again with the same timeout and fallback.
        checkSessionOnStartup(onResult)
    }

    /**
     * Starts four independent coroutines. They finish in no fixed order, and a failure in one does
     * not stop the others.
     */
    fun refreshDashboard() {
        fetchWalletBalance()
        fetchPrintJobs()
        fetchTransactions()
        fetchCollegeStatus()
    }

    /** Validates the stored session with the server on app startup. */
    suspend fun validateSessionOnStartup(): SessionValidationResult =
        repository.validateSessionWithServer()

    /**
     * Re-checks the stored session with the server, which sets sessionState.
     */
    fun refreshSessionState() {
        // The result is not read here. Observers see the outcome through sessionState.
        viewModelScope.launch {
            repository.validateSessionWithServer()
        }
    }

    /**
     * Sign-in return link: the session the sign-in left is confirmed with the server, and a
     * confirmed user loads the dashboard.
     */
    suspend fun handleOAuthCallback(uri: Uri): Result<User> =
        when (val result = repository.validateSessionWithServer()) {
            is SessionValidationResult.Success -> {
                // The dashboard load starts before the user is returned, so the data begins
                // loading as soon as sign-in is confirmed.
                refreshDashboard()
                Result.success(result.user)
            }
            is SessionValidationResult.NetworkError -> Result.failure(IllegalStateException(result.message))
            // A missing session becomes an IllegalAccessException, and a network error becomes an
            // IllegalStateException carrying the server's message.
            SessionValidationResult.Unauthenticated -> Result.failure(IllegalAccessException("Sign-in was not completed."))
        }

    // ─── RESUME REFRESHES ─────────────────────────────────────────────────────────

    fun ensureWalletData() {
        fetchWalletBalance()
    }

    fun refreshHistory() {
        fetchTransactions()
    }

    /**
     * Reloads the job list without touching the print code's loading and error state.
     */
    fun refreshPrintJobsSilently() {
        // Unlike fetchPrintJobs, this does not fetch the active print code, so isPrintJobLoading
        // and printJobError stay as they are.
        viewModelScope.launch {
            repository.fetchPrintJobs()
        }
    }

    fun refreshCurrentQueueStatus() {
        fetchActivePrintJob()
    }

    /**
     * Clears the error and auth flags before the request so the card shows only the latest
     * outcome. Loading is turned off before the result is handled.
     */
    fun fetchActivePrintJob() {
        viewModelScope.launch {
            _isPrintJobLoading.value = true
            _printJobError.value = null
            _isPrintJobAuthError.value = false

            val result = repository.fetchActivePrintJob()
            _isPrintJobLoading.value = false

            result
                .onSuccess {
                    _printJobError.value = null
                    _isPrintJobAuthError.value = false
                }.onFailure { e ->
                    // For the Active Print Code card we show a concise, actionable message.
                    if (e is IllegalAccessException || e.message?.contains("Session expired", ignoreCase = true) == true) {
                        // A failure counts as an auth error when it is an IllegalAccessException
                        // or its message mentions an expired session, in any letter case.
                        _isPrintJobAuthError.value = true
                        _printJobError.value = "Session expired. Please log in again to view your active print codes."
                    } else {
                        _isPrintJobAuthError.value = false
                        // Any other failure shows the repository's message, or a generic one when
                        // there is none.
                        _printJobError.value = e.message ?: "Failed to retrieve active print code from server."
                    }
                }
        }
    }

    fun fetchCollegeStatus() {
        viewModelScope.launch {
            // The result is not checked here. The college status reaches the UI through repository
            // flows.
            repository.fetchCollegeStatus()
        }
    }

    fun fetchWalletBalance() {
        viewModelScope.launch {
            // Only the error text is handled here. The balance itself reaches the UI through the
            // wallet flow.
            repository.fetchWalletBalance().onSuccess {
                _walletError.value = null
            }.onFailure { error ->
                _walletError.value = error.message ?: "Failed to load wallet balance from server"
            }
        }
    }
    /**
     * fetchActivePrintJob starts its own coroutine, so the active-code request and the job-list
     * request run at the same time rather than one after the other.
     */
    fun fetchPrintJobs() {
        viewModelScope.launch {
            fetchActivePrintJob()
            repository.fetchPrintJobs()
        }
    }
    fun fetchTransactions() {
        viewModelScope.launch {
            // The result is not checked here. New entries arrive through the transactions flow.
            repository.fetchTransactions()
        }
    }
    /**
     * Blank fields are rejected before any request. On success, the wallet error is cleared, a
     * welcome message is set and the dashboard is refreshed, and only then does the caller's
     * callback run.
     */
    fun login(identifier: String, password: String, onSuccess: () -> Unit) {
        if (identifier.isBlank() || password.isBlank()) {
            _uiMessage.value = UiMessage.Error("Please enter your email/mobile and password")
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            val result = repository.login(identifier, password)
            _isLoading.value = false
            result.onSuccess { loggedUser ->
                _walletError.value = null
                _uiMessage.value = UiMessage.Success("Welcome back, ${loggedUser.name}!")
                refreshDashboard()
                onSuccess()
            }.onFailure { error ->
                _uiMessage.value = UiMessage.Error(error.message ?: "Login failed. Please check credentials.")
            }
        }
    }
    /**
     * Any integer is accepted, and no other registration field changes with it.
     */
    fun setRegistrationStep(step: Int) {
        _registrationStep.value = step
    }
    /**
     * Clears every registration field and OTP id, cancels both countdowns and sets them to zero,
     * so the next attempt starts without any wait.
     */
    fun resetRegistrationFlow() {
        _registrationStep.value = 1
        _regName.value = ""
        _regMobile.value = ""
        _regEmail.value = ""
        _regEmailToken.value = ""
        _regWhatsappToken.value = ""
        _regEmailOtpId.value = null
        _regWhatsappOtpId.value = null

        emailCooldownJob?.cancel()
        whatsappCooldownJob?.cancel()
        _emailCooldownSec.value = 0
        _whatsappCooldownSec.value = 0
    }
    /**
     * Validates and normalises the details and stores them before the request, so a later resend
     * or verification uses the same cleaned values even if this request fails.
     */
    fun sendRegistrationEmailOtp(
        name: String,
        mobile: String,
        email: String,
        onSuccess: () -> Unit = {}
    ) {
        val cleanName = name.trim()
        // The number is normalised before it is validated, so the check runs on the normalised
        // form rather than on what the user typed.
        val cleanMobile = MobileUtils.normalizeIndianMobile(mobile)
        val cleanEmail = email.trim().lowercase()
        // The email check only requires an "@" somewhere in the trimmed, lowercased text.
        if (cleanName.isBlank() || !MobileUtils.isValidIndianMobile(cleanMobile) || !cleanEmail.contains("@")) {
            _uiMessage.value = UiMessage.Error("Please enter your name, a valid 10-digit Indian mobile number, and your email address.")
            return
        }
        // This stops a new request while the previous OTP's countdown is still running.
        if (_emailCooldownSec.value > 0) {
            _uiMessage.value = UiMessage.Error("Please wait ${_emailCooldownSec.value}s before requesting a new email OTP.")
            return
        }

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
                // The countdown uses the first value present: cooldown, then resendAfter, then 60.
                // For example, a null cooldown with resendAfter 45 gives a 45-second wait.
                startEmailCooldown(cooldown)
                _uiMessage.value = UiMessage.Success("OTP sent to $cleanEmail. Please check your inbox.")
                // The step moves to email OTP entry only after the server accepts the request.
                _registrationStep.value = 2
                onSuccess()
            }.onFailure { error ->
                _uiMessage.value = UiMessage.Error(error.message ?: "Failed to send email OTP.")
            }
        }
    }

    /**
     * Uses the details stored by the first send instead of asking again. It checks the cooldown
     * and a blank email before any request, and it does not change the step.
     */
    fun resendRegistrationEmailOtp() {
        if (_emailCooldownSec.value > 0) {
            _uiMessage.value = UiMessage.Error("Please wait ${_emailCooldownSec.value}s before resending email OTP.")
            return
        }
        val email = _regEmail.value
        val name = _regName.value
        // The stored mobile is normalised again so the request matches the form used by the first
        // send.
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
                startEmailCooldown(response.cooldown ?: response.resendAfter ?: 60)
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
        // The code must be exactly six characters after trimming. Its content is not checked here.
        if (cleanOtp.length != 6) {
            _uiMessage.value = UiMessage.Error("Please enter the 6-digit email OTP.")
            return
        }

        val email = _regEmail.value
        val mobile = MobileUtils.normalizeIndianMobile(_regMobile.value)
        // Read before launching, so a resend that changes the id during the request does not
        // affect this verification.
        val emailOtpId = _regEmailOtpId.value

        viewModelScope.launch {
            _isLoading.value = true
            // Step 1: Verify Email OTP
            val verifyResult = repository.verifyRegistrationEmailOtp(email, cleanOtp, mobile, emailOtpId)
            // On failure, the flow stops here and the WhatsApp code is not requested.
            if (verifyResult.isFailure) {
                _isLoading.value = false
                _uiMessage.value = UiMessage.Error(verifyResult.exceptionOrNull()?.message ?: "Invalid email OTP.")
                return@launch
            }

            // A success with no value stores an empty token, which completeRegistration later
            // rejects.
            val emailToken = verifyResult.getOrNull() ?: ""
            _regEmailToken.value = emailToken

            // Step 2: Send Registration WhatsApp OTP
            val waResult = repository.sendRegistrationWhatsappOtp(email, mobile, emailToken, emailOtpId, _regName.value)
            // Loading stays on across both calls and is turned off only once the WhatsApp request
            // has returned.
            _isLoading.value = false

            waResult.onSuccess { response ->
                _regWhatsappOtpId.value = response.otpId
                startWhatsappCooldown(response.cooldown ?: 60)
                // Any channel other than "sms", in any letter case, is shown as WhatsApp.
                val channelType = if (response.channel.equals("sms", ignoreCase = true)) "SMS" else "WhatsApp"
                _uiMessage.value = UiMessage.Success("Email verified! 6-digit code sent via $channelType to $mobile.")
                _registrationStep.value = 3
                onSuccess()
            }.onFailure {
                // Proceed to the mobile step even if sending the code failed
                _uiMessage.value = UiMessage.Success("Email verified! Enter the code sent to your mobile/WhatsApp.")
                // The email step succeeded, so the flow moves on even without a WhatsApp OTP id.
                // The user can then request a code with resendRegistrationWhatsappOtp.
                _registrationStep.value = 3
                onSuccess()
            }
        }
    }

    /**
     * Resends the mobile code using the stored email, mobile and email token. It waits out the
     * WhatsApp countdown first and does not change the step.
     */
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
            // No OTP id is passed here, unlike the first send, which passes the email OTP id.
            val result = repository.sendRegistrationWhatsappOtp(email, mobile, token, null, _regName.value)
            _isLoading.value = false

            result.onSuccess { response ->
                _regWhatsappOtpId.value = response.otpId
                startWhatsappCooldown(response.cooldown ?: 60)
                val channelType = if (response.channel.equals("sms", ignoreCase = true)) "SMS" else "WhatsApp"
                _uiMessage.value = UiMessage.Success("Fresh 6-digit OTP sent via $channelType to $mobile.")
                onSuccess()
            }.onFailure { e ->
                _uiMessage.value = UiMessage.Error(e.message ?: "Failed to resend WhatsApp OTP.")
            }
        }
    }

    /**
     * Verify registration WhatsApp OTP.
     */
    fun verifyRegistrationWhatsappOtp(otp: String, onSuccess: () -> Unit) {
        // Verifies the six-character code against the stored WhatsApp OTP id, email token and
        // email. On success, it stores the returned token and moves to step 4.
        val cleanOtp = otp.trim()
        if (cleanOtp.length != 6) {
            _uiMessage.value = UiMessage.Error("Please enter the 6-digit WhatsApp OTP.")
            return
        }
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
        // The length and match checks run before any stored proof is read, so a bad password never
        // sends the user back to an earlier step.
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

        // The id comes from the email OTP record, then from the WhatsApp record, then 0. For
        // example, a null email id and a WhatsApp id of 17 give 17, and two nulls give 0, which
        // stops here and returns to step 2.
        if (emailOtpId <= 0) {
            _uiMessage.value = UiMessage.Error("Registration OTP record ID is missing. Please restart OTP verification.")
            _registrationStep.value = 2
            return
        }
        // The proofs are checked in flow order, so the user goes back to the earliest step whose
        // proof is missing.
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

        viewModelScope.launch {
            _isLoading.value = true
            // The normalised mobile and both tokens go together with the OTP id, so the server can
            // match them against the records verified earlier.
            val finalResult = repository.completeRegistrationWithProofs(
                name = name,
                mobile = cleanMobile,
                email = currentEmail,
                password = password,
                otpId = emailOtpId,
                emailVerificationToken = emailToken,
                whatsappVerificationToken = waToken
            )
            _isLoading.value = false
            // On success, the registration state is cleared before the dashboard loads and before
            // the caller's callback runs. On failure, all inputs stay in place for a retry.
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
        // Only checks that no field is blank. The returned user is not stored here, and the caller
        // moves on through onSuccess.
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
        // Any code of four or more characters is sent. Shorter codes get an error without a
        // request.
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

    // Password reset flow (sending the link, requesting a code, verifying a code and
    // resetting the password) and logging out.
    fun sendForgotPasswordLink(email: String, onSuccess: () -> Unit) {
        // The address is trimmed and lowercased, then must be non-blank and contain "@".
        val cleanEmail = email.trim().lowercase()
        if (cleanEmail.isBlank() || !cleanEmail.contains("@")) {
            _uiMessage.value = UiMessage.Error("Please enter a valid registered email address.")
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            // On success, only the callback runs and uiMessage stays as it was. The password-reset
            // code methods below show the server's text instead.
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
            // The server's reply text is shown as the success message.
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

    /**
     * The code is trimmed and must be six characters. The email is passed as given, without
     * trimming or lowercasing.
     */
    fun verifyPasswordResetOtp(email: String, otp: String, onSuccess: () -> Unit) {
        val cleanOtp = otp.trim()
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
        // The password is checked for length and match before anything is sent. The code given
        // here is passed on as it is.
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
            // The wallet error is cleared only after the repository's logout returns, and only
            // then does the callback run.
            repository.logout()
            _walletError.value = null
            onLoggedOut()
        }
    }

    /**
     * Tracks progress through uploadProgress, then stores the returned job as the server job and
     * builds the current document from it. A price quote starts at once, and the upload is marked
     * complete without waiting for that quote.
     */
    fun uploadDocument(context: Context, uri: Uri, fileName: String, mimeType: String, onSuccess: (PrintJob) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _uploadProgress.value = UploadProgressState(
                stage = UploadStage.PREPARING,
                fileName = fileName,
                fileSizeBytes = 0L
            )
            val result = repository.uploadDocument(context, uri, fileName, mimeType) { uploaded, total ->
                val progress = if (total > 0) (uploaded.toFloat() / total.toFloat()).coerceIn(0f, 1f) else 0f
                _uploadProgress.value = UploadProgressState(
                    stage = UploadStage.UPLOADING,
                    fileName = fileName,
                    fileSizeBytes = total,
                    bytesUploaded = uploaded,
                    progressFraction = progress
                )
            }
            _isLoading.value = false
            result.onSuccess { job ->
                _uploadProgress.value = UploadProgressState(
                    stage = UploadStage.PROCESSING,
                    fileName = job.displayFileName,
                    fileSizeBytes = job.fileSizeBytes
                )
                // The job must be stored before recalculatePrice, because pricing reads the job
                // token from _serverJob.
                _serverJob.value = job
                _currentDocument.value = UploadedDocument(
                    uri = uri,
                    name = job.displayFileName,
                    sizeBytes = job.fileSizeBytes,
                    mimeType = mimeType,
                    estimatedPages = job.effectivePages
                )
                // The quote runs in its own coroutine, so COMPLETE and the success message appear
                // while the price is still loading.
                recalculatePrice()
                _uploadProgress.value = UploadProgressState(
                    stage = UploadStage.COMPLETE,
                    fileName = job.displayFileName,
                    fileSizeBytes = job.fileSizeBytes
                )
                _uiMessage.value = UiMessage.Success("Document uploaded successfully. Pages: ${job.effectivePages}")
                onSuccess(job)
            }
            result.onFailure {
                // On failure, the original file name is kept and the server job and document are
                // left unchanged.
                _uploadProgress.value = UploadProgressState(
                    stage = UploadStage.ERROR,
                    fileName = fileName,
                    errorMessage = it.message ?: "Document upload failed."
                )
                _uiMessage.value = UiMessage.Error(it.message ?: "Document upload failed.")
            }
        }
    }

    /**
     * Replaces the document and requotes. Pricing still uses the token and page count of the
     * current server job, not of this document.
     */
    fun setSelectedDocument(document: UploadedDocument) {
        _currentDocument.value = document
        recalculatePrice()
    }

    /**
     * A null argument keeps the current value. Copies are clamped, so 0 becomes 1 and 25 becomes
     * 20. Every call requotes, even when nothing changed.
     */
    fun updatePrintConfig(
        printMode: PrintMode? = null,
        paperSize: PaperSize? = null,
        sides: Sides? = null,
        copies: Int? = null
    ) {
        printMode?.let { _printMode.value = it }
        paperSize?.let { _paperSize.value = it }
        sides?.let { _sides.value = it }
        copies?.let { _copies.value = it.coerceIn(1, 20) }
        recalculatePrice()
    }

    /**
     * Cancels any earlier quote, takes a new request id and clears the price, so the payment
     * methods are blocked until the new quote arrives. Without a valid job token, it stops after
     * setting an error.
     */
    private fun recalculatePrice() {
        pricingJob?.cancel()
        pricingRequestId += 1
        val requestId = pricingRequestId
        _priceSummary.value = null
        val currentServerJob = _serverJob.value
        val token = currentServerJob?.jobToken.orEmpty()
        // Server job tokens are 64 hex characters
        if (!Regex("^[a-fA-F0-9]{64}$").matches(token)) {
            _uiMessage.value = UiMessage.Error("Upload a document with a valid server job token before pricing.")
            return
        }
        // Uses the job's effective page count, or 1 when there is no job.
        val pages = currentServerJob?.effectivePages ?: 1
        // The options are read before launching, so the server request and the later update of the
        // job both use the same set of choices.
        val mode = _printMode.value
        val size = _paperSize.value
        val currentSides = _sides.value
        val copiesCount = _copies.value

        pricingJob = viewModelScope.launch {
            val result = repository.calculateServerPrice(
                jobToken = token,
                pages = pages,
                mode = mode,
                paperSize = size,
                sides = currentSides,
                copies = copiesCount
            )
            // Ignore responses to superseded pricing requests
            if (requestId != pricingRequestId) return@launch
            // A total that is zero, negative or not finite, such as NaN, is rejected, and the
            // cleared price is left in place.
            result.onSuccess { resp ->
                if (resp.totalAmount <= 0 || !resp.totalAmount.isFinite()) {
                    _uiMessage.value = UiMessage.Error("Server did not provide a valid print price.")
                    return@onSuccess
                }
                _priceSummary.value = resp
                // A server page count above zero replaces the job's count. For example, 12 from
                // the server overrides a local 10, while 0 keeps the 10.
                val effectivePages = if (resp.effectivePages > 0) resp.effectivePages else pages
                // The job is updated only if its token still matches the one quoted. The mode and
                // sides are stored as the text the server job uses.
                _serverJob.value
                    ?.takeIf { it.jobToken == token }
                    ?.let {
                        _serverJob.value = it.copy(
                            printMode = if (mode == PrintMode.COLOR) "COLOR" else "BW",
                            paperSize = size.name,
                            sides = if (currentSides == Sides.DOUBLE) "DOUBLE" else "SINGLE",
                            copies = copiesCount,
                            pageCount = effectivePages,
                            pagesCountAlias = effectivePages,
                            pricePerPage = resp.pricePerPage,
                            totalPrice = resp.totalAmount
                        )
                    }
                _currentDocument.value = _currentDocument.value?.copy(estimatedPages = effectivePages)
            }.onFailure {
                _uiMessage.value = UiMessage.Error(it.message ?: "Server pricing unavailable.")
            }
        }
    }

    fun payWithWallet(onSuccess: (PrintJob) -> Unit) {
        // Both a quote and a job with a 64-character hex token are needed before paying.
        val summary = _priceSummary.value
        val currentJob = _serverJob.value
        if (summary == null || currentJob == null ||
            !Regex("^[a-fA-F0-9]{64}$").matches(currentJob.jobToken.orEmpty())
        ) {
            _uiMessage.value = UiMessage.Error("Wait for a valid server price before payment.")
            return
        }
        // A request already running blocks a second payment. This is checked before launching, and
        // the flag is set inside the coroutine.
        if (_isLoading.value) return
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // The amount sent is taken from the quote rather than from the job's stored price.
                val jobWithAmount = currentJob.copy(totalPrice = summary.totalAmount)
                repository.payWithWallet(jobWithAmount).onSuccess {
                    _uiMessage.value = UiMessage.Success("Wallet payment confirmed by server.")
                    onSuccess(it)
                }.onFailure {
                    _uiMessage.value = UiMessage.Error(it.message ?: "Wallet payment failed.")
                }
            } finally {
                // Loading is turned off in finally, so it clears on success, failure or
                // cancellation alike.
                _isLoading.value = false
            }
        }
    }

    /**
     * Gets a fresh quote from the server with the current options before creating the gateway
     * order. The saved order id, token and amount let autoVerifyCashfreePayment find this payment
     * later.
     */
    fun initiateCashfreePrintPayment(onOrderReady: (CashfreeOrderResponse) -> Unit) {
        val verifiedQuote = _priceSummary.value
        val verifiedJob = _serverJob.value
        val verifiedToken = verifiedJob?.jobToken.orEmpty()
        
        if (verifiedQuote == null || !verifiedToken.matches(Regex("^[a-fA-F0-9]{64}$"))) {
            _uiMessage.value = UiMessage.Error("Wait for a valid server price before Cashfree checkout.")
            return
        }

        // The same guard as wallet payment, so a second tap while a request runs does nothing.
        if (_isLoading.value) return

        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Re-validate the server price before creating the payment order
                val finalPriceRes = repository.calculateServerPrice(
                    jobToken = verifiedToken,
                    pages = verifiedJob?.effectivePages ?: 1,
                    mode = _printMode.value,
                    paperSize = _paperSize.value,
                    sides = _sides.value,
                    copies = _copies.value
                )
                // A failed quote becomes null here and is handled by the same branch as a
                // non-positive total.
                val finalPrice = finalPriceRes.getOrNull()
                
                // Clearing the summary also blocks wallet payment until a new successful quote
                // arrives.
                if (finalPrice == null || finalPrice.totalAmount <= 0.0) {
                    _priceSummary.value = null
                    _uiMessage.value = UiMessage.Error("This printing option is currently unavailable. Price could not be verified by server.")
                    return@launch
                }

                // The quote is replaced with the fresh one before the order is created, so the
                // screen shows the amount being charged.
                _priceSummary.value = finalPrice
                
                // Construct the job with verified price
                val jobWithFinalPrice = (verifiedJob ?: PrintJob(
                    id = "job_pending",
                    jobToken = verifiedToken
                )).copy(
                    pricePerPage = finalPrice.pricePerPage,
                    totalPrice = finalPrice.totalAmount
                )

                repository.createCashfreePrintOrder(jobWithFinalPrice).onSuccess { order ->
                    _activeCashfreeOrder.value = order
                    // Saves the order so that a later verification can find the order id and token
                    // even if this view model has been recreated.
                    sessionManager.savePendingCashfreePayment(order.orderId, verifiedToken, order.displayAmount)
                    onOrderReady(order)
                }.onFailure { error ->
                    _uiMessage.value = UiMessage.Error(error.message ?: "Cashfree order creation failed.")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Works out the job token and order id, trying in turn the values passed in, the current
     * server job and the saved pending payment. It then asks the repository to verify the payment
     * and stores the verified job.
     */
    fun autoVerifyCashfreePayment(orderId: String, jobToken: String, onSuccess: (PrintJob) -> Unit) {
        if (isVerificationInFlight) return
        
        val hex64Regex = Regex("^[a-fA-F0-9]{64}$")
        // The pending payment saved when the order was created, used as the last fallback for both
        // the token and the order id.
        val pendingSession = sessionManager.getPendingCashfreePayment()

        // Fall back to the server job's or the pending payment's token when the given one is invalid
        val resolvedToken = jobToken.takeIf { it.matches(hex64Regex) }
            ?: _serverJob.value?.jobToken?.takeIf { it.matches(hex64Regex) }
            ?: pendingSession?.jobToken?.takeIf { it.matches(hex64Regex) }
            ?: ""

        // A blank order id is replaced by the saved one. If there is none, an empty id is sent.
        val resolvedOrderId = if (orderId.isBlank()) {
            pendingSession?.orderId ?: ""
        } else {
            orderId
        }

        // Use the current server job, else a known job with the same token, else a placeholder job
        val jobToVerify = _serverJob.value?.takeIf { it.jobToken == resolvedToken }
            ?: printJobs.value.firstOrNull { it.jobToken == resolvedToken }
            ?: PrintJob(
                id = "job_pending",
                jobToken = resolvedToken
            )
            
        viewModelScope.launch {
            // The flag is set inside the coroutine, while the early-return check above runs before
            // launch.
            isVerificationInFlight = true
            _isLoading.value = true
            try {
                // No payment session id is sent. The order id and the job identify the payment.
                val result = repository.verifyPrintPayment(
                    job = jobToVerify,
                    orderId = resolvedOrderId,
                    paymentSessionId = ""
                )
                // On success, the verified job replaces the server job, and its print code is
                // shown in the message.
                result.onSuccess { verifiedJob ->
                    _serverJob.value = verifiedJob
                    _uiMessage.value = UiMessage.Success("Payment verified! Print code: ${verifiedJob.printCode}")
                    onSuccess(verifiedJob)
                }.onFailure { error ->
                    _uiMessage.value = UiMessage.Error(error.message ?: "Payment verification pending.")
                }
            } finally {
                // Both flags are reset in finally, so another verification can start after a
                // success, a failure or a cancellation.
                isVerificationInFlight = false
                _isLoading.value = false
            }
        }
    }

    fun verifyCashfreePrintPayment(orderId: String, paymentSessionId: String, onSuccess: (PrintJob) -> Unit) {
        // Passes the current server job's token. autoVerifyCashfreePayment falls back to other
        // sources if that token is not 64 hex characters.
        autoVerifyCashfreePayment(orderId, _serverJob.value?.jobToken.orEmpty(), onSuccess)
    }

    /**
     * Returns the mutable flow itself, so a caller can both read and write the selection.
     */
    fun getSelectedOfferId(): MutableStateFlow<Long?> = selectedOfferId

    fun selectRechargeOffer(offerId: Long) {
        // Only stores the id. The recharge call takes its offer id as an argument and does not
        // read this flow.
        selectedOfferId.value = offerId
    }

    // WALLET & RECHARGES
// ──────────────────────────────────────────────────────
    fun initiateCashfreeRecharge(
        amount: Double,
        offerId: Long,
        onOrderReady: (CashfreeOrderResponse) -> Unit
    ) {
        // An id of zero or less is rejected before the in-flight check and before any request.
        if (offerId <= 0) {
            _uiMessage.value = UiMessage.Error("Please select a valid recharge offer.")
            return
        }
        if (isRechargeOrderInFlight) return
        viewModelScope.launch {
            isRechargeOrderInFlight = true
            _isLoading.value = true
            try {
                val pending = sessionManager.getPendingWalletRecharge()
                val cachedOrder = _activeCashfreeOrder.value
                // Reuse the cached order when it matches the pending recharge and is less than 15 minutes old
                val canReuseExisting = pending != null &&
                    cachedOrder != null &&
                    cachedOrder.orderId == pending.orderId &&
                    abs(pending.payAmount - amount) < 0.01 &&
                    (System.currentTimeMillis() - pending.timestamp) < 15 * 60 * 1000L
                // The cached order is reused only when it matches the pending recharge's id, its
                // amount is within 0.01 and it is less than 15 minutes old. For example, 499.0
                // against 499.005 differs by 0.005, so an order made 10 minutes earlier is reused,
                // but one made 20 minutes earlier is not.
                if (canReuseExisting) {
                    onOrderReady(cachedOrder)
                    return@launch
                }
                // A new order replaces the cached one. No pending recharge is saved here, unlike
                // the print order.
                val result = repository.createCashfreeRechargeOrder(amount = amount, offerId = offerId)
                    result.onSuccess { orderResponse ->
                    _activeCashfreeOrder.value = orderResponse
                    onOrderReady(orderResponse)
                }
                result.onFailure { e ->
                    val message = when {
                        // Messages that mention 429 or "Too many" are both shown as the same
                        // pending-attempts notice.
                        e.message?.contains("429") == true -> "Too many pending recharge attempts. Please complete your active payment or try again in a few minutes."
                        e.message?.contains("Too many") == true -> "Too many pending recharge attempts. Please complete your active payment or try again in a few minutes."
                        else -> e.message ?: "Failed to initiate recharge."
                    }
                    _uiMessage.value = UiMessage.Error(message)
                }
            } finally {
                isRechargeOrderInFlight = false
                _isLoading.value = false
            }
        }
    }

    /**
     * The fallback amounts are sent to the repository and also used for the success message. The
     * returned wallet is not read here.
     */
    fun verifyCashfreeRecharge(
        walletOrderId: String,
        depositToken: String,
        amountFallback: Double,
        bonusFallback: Double,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            val result = repository.verifyRechargePayment(
                orderId = walletOrderId,
                paymentSessionId = depositToken,
                amount = amountFallback,
                bonusAmount = bonusFallback
            )
            _isLoading.value = false
            // The credited amount shown is the sum of the two Doubles. For example, 500.0 plus
            // 50.0 appears as ₹550.0.
            result.onSuccess { newWallet ->
                _uiMessage.value = UiMessage.Success("Wallet recharged successfully! ₹${amountFallback + bonusFallback} credited.")
                onSuccess()
            }
            result.onFailure { e ->
                _uiMessage.value = UiMessage.Error(e.message ?: "Recharge verification failed.")
            }
        }
    }

// ──────────────────────────────────────────────────────
// COLLEGE BONUS: INPUT SETTERS & ACTIONS
// ──────────────────────────────────────────────────────
    fun setCollegeInputs(enrollment: String, email: String) {
        // Only stores the text. Trimming and validation happen when sendCollegeOtp runs.
        _collegeEnrollmentInput.value = enrollment
        _collegeEmailInput.value = email
    }

    fun setCollegeOtp(otp: String) {
        _collegeOtpInput.value = otp
    }

    /**
     * The enrollment must be exactly 14 digits after trimming, and the lowercased email must end
     * with an eligible domain. Only a successful send moves the flow to step 2.
     */
    fun sendCollegeOtp() {
        val enroll = _collegeEnrollmentInput.value.trim()
        val email = _collegeEmailInput.value.trim().lowercase()
        if (enroll.length != 14 || !enroll.all { it.isDigit() }) {
            _uiMessage.value = UiMessage.Error("College enrollment number must be exactly 14 digits.")
            return
        }
        // This is a suffix match against each listed domain. The same list is joined with "or" for
        // the error text.
        val isDomainValid = com.example.data.network.ApiConfig.ELIGIBLE_COLLEGE_DOMAINS.any { email.endsWith(it) }
        if (!isDomainValid) {
            _uiMessage.value = UiMessage.Error("Please enter your official ${com.example.data.network.ApiConfig.ELIGIBLE_COLLEGE_DOMAINS.joinToString(" or ")} college email.")
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            val result = repository.sendCollegeOtp(enroll, email)
            _isLoading.value = false
            result.onSuccess { msg ->
                _uiMessage.value = UiMessage.Success(msg)
                _collegeBonusStep.value = 2
            }
            result.onFailure { e ->
                _uiMessage.value = UiMessage.Error(e.message ?: "Failed to send OTP.")
            }
        }
    }

    /**
     * Sends the trimmed inputs without checking them locally. The email is not lowercased here,
     * unlike in sendCollegeOtp.
     */
    fun verifyCollegeOtp() {
        val enroll = _collegeEnrollmentInput.value.trim()
        val email = _collegeEmailInput.value.trim()
        val otp = _collegeOtpInput.value.trim()
        viewModelScope.launch {
            _isLoading.value = true
            val result = repository.verifyCollegeOtp(enroll, email, otp)
            _isLoading.value = false
            result.onSuccess { bonusAmount ->
                _uiMessage.value = UiMessage.Success("Congratulations! ₹$bonusAmount Student Welcome Bonus credited!")
                _collegeBonusStep.value = 3
            }
            result.onFailure { e ->
                _uiMessage.value = UiMessage.Error(e.message ?: "Verification failed.")
            }
        }
    }

    fun resetCollegeBonusFlow() {
        // Returns to the first step and clears all three inputs. No request is cancelled.
        _collegeBonusStep.value = 1
        _collegeEnrollmentInput.value = ""
        _collegeEmailInput.value = ""
        _collegeOtpInput.value = ""
    }

    // ─── Kiosk Mode ──────────────────────────────────────────────────────────

    fun connectKiosk(qrToken: String, reservationToken: String?, onSuccess: (KioskConnectData) -> Unit) {
        // Connects using the scanned token and an optional reservation. The result is stored only
        // on success, and a failure clears any earlier connection.
        if (isKioskConnectInFlight) return
        viewModelScope.launch {
            isKioskConnectInFlight = true
            _isLoading.value = true
            try {
                repository.connectKiosk(qrToken, reservationToken)
                    .onSuccess { data ->
                        _kioskConnectData.value = data
                        onSuccess(data)
                    }
                    .onFailure { e ->
                        _kioskConnectData.value = null
                        // A login failure gets a fixed message, while an IllegalStateException
                        // shows the server's text, with a kiosk-unavailable default when it has
                        // none.
                        val msg = when (e) {
                            is IllegalAccessException -> "Please log in to connect to the kiosk."
                            is IllegalStateException -> e.message ?: "Kiosk is currently unavailable."
                            else -> e.message ?: "Unable to connect to kiosk."
                        }
                        _uiMessage.value = UiMessage.Error(msg)
                    }
            } finally {
                isKioskConnectInFlight = false
                _isLoading.value = false
            }
        }
    }

    fun beginCodeKiosk(qrToken: String, reservationToken: String?, onSuccess: (KioskBeginCodeData) -> Unit) {
        // There is no in-flight guard here, unlike connectKiosk. A failure also clears the stored
        // kiosk connection.
        viewModelScope.launch {
            _isLoading.value = true
            repository.beginCodeKiosk(qrToken, reservationToken)
                .onSuccess { data -> onSuccess(data) }
                .onFailure { e ->
                    _kioskConnectData.value = null
                    _uiMessage.value = UiMessage.Error(e.message ?: "Kiosk reservation expired.")
                }
            // Loading is turned off after the result is handled, outside any finally block.
            _isLoading.value = false
        }
    }

    fun claimKioskPrint(qrToken: String, reservationToken: String?, printCode: String, onSuccess: (KioskClaimData) -> Unit) {
        // A successful claim makes the returned job the active one before the callback runs, when
        // the response contains a job.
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
        // Confirms the claimed print with the claim token. On success, the lists are reloaded
        // before the callback runs.
        viewModelScope.launch {
            _isLoading.value = true
            repository.confirmKioskPrint(claimToken)
                .onSuccess { data ->
                    // The printed job leaves the ready list and the active code.
                    fetchPrintJobs()
                    // fetchPrintJobs only starts the reloads, so the callback runs before they
                    // finish.
                    onSuccess(data)
                }
                .onFailure { e ->
                    _uiMessage.value = UiMessage.Error(e.message ?: "Failed to confirm printing.")
                }
            _isLoading.value = false
        }
    }

    /** Clears the cached kiosk session. */
    fun clearKioskSession() {
        // Only the stored connection data is cleared. Server-side kiosk state and the active job
        // are left alone.
        _kioskConnectData.value = null
    }
}
