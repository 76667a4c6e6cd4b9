package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.model.CashfreeOrderResponse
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
import com.example.data.session.SessionManager
import com.example.data.session.SessionState

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PrintBeeViewModel(
    private val repository: PrintBeeRepository,
    private val sessionManager: SessionManager
) : ViewModel() {




    // Session flows
    val currentUser: StateFlow<User?> = sessionManager.currentUser
    val isLoggedIn: StateFlow<Boolean> = sessionManager.isLoggedIn
    val sessionState: StateFlow<SessionState> = sessionManager.sessionState
    val appTheme: StateFlow<SessionManager.AppTheme> = sessionManager.themePreference

    // Flows from repository
    val wallet: StateFlow<Wallet?> = repository.wallet
    val transactions: StateFlow<List<WalletTransaction>> = repository.transactions
    val printJobs: StateFlow<List<PrintJob>> = repository.printJobs
    val activePrintJob: StateFlow<PrintJob?> = repository.activePrintJob
    val rechargeOffers: StateFlow<List<RechargeOffer>> = repository.rechargeOffers

    // Loading and messages
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _uiMessage = MutableStateFlow<UiMessage?>(null)
    val uiMessage: StateFlow<UiMessage?> = _uiMessage.asStateFlow()

    private val _uploadProgress = MutableStateFlow(UploadProgressState())
    val uploadProgress: StateFlow<UploadProgressState> = _uploadProgress.asStateFlow()

    private val _isPaymentSubmitting = MutableStateFlow(false)
    val isPaymentSubmitting: StateFlow<Boolean> = _isPaymentSubmitting.asStateFlow()

    // Section-specific errors
    private val _walletError = MutableStateFlow<String?>(null)
    val walletError: StateFlow<String?> = _walletError.asStateFlow()


    private val _printJobError = MutableStateFlow<String?>(null)
    val printJobError: StateFlow<String?> = _printJobError.asStateFlow()

    private val _isPrintJobAuthError = MutableStateFlow(false)
    val isPrintJobAuthError: StateFlow<Boolean> = _isPrintJobAuthError.asStateFlow()

    private val _isPrintJobLoading = MutableStateFlow(false)
    val isPrintJobLoading: StateFlow<Boolean> = _isPrintJobLoading.asStateFlow()

    // Active document & actions
    private val _currentDocument = MutableStateFlow<UploadedDocument?>(null)
    val currentDocument: StateFlow<UploadedDocument?> = _currentDocument.asStateFlow()

    private val _serverJob = MutableStateFlow<PrintJob?>(null)
    val serverJob: StateFlow<PrintJob?> = _serverJob.asStateFlow()

    private val _printMode = MutableStateFlow(PrintMode.BW)
    val printMode: StateFlow<PrintMode> = _printMode.asStateFlow()

    private val _paperSize = MutableStateFlow(PaperSize.A4)
    val paperSize: StateFlow<PaperSize> = _paperSize.asStateFlow()

    private val _sides = MutableStateFlow(Sides.SINGLE)
    val sides: StateFlow<Sides> = _sides.asStateFlow()

    /**
     * Starts at one copy.
     */
    private val _copies = MutableStateFlow(1)
    val copies: StateFlow<Int> = _copies.asStateFlow()

    private val _priceSummary = MutableStateFlow<PriceCalculationResponse?>(null)
    val priceSummary: StateFlow<PriceCalculationResponse?> = _priceSummary.asStateFlow()

    private val _activeCashfreeOrder = MutableStateFlow<CashfreeOrderResponse?>(null)
    val activeCashfreeOrder: StateFlow<CashfreeOrderResponse?> = _activeCashfreeOrder.asStateFlow()

    // College verification for bonus
    private val _collegeBonusStep = MutableStateFlow(1)
    val collegeBonusStep: StateFlow<Int> = _collegeBonusStep.asStateFlow()

    private val _collegeEnrollmentInput = MutableStateFlow("")
    val collegeEnrollmentInput: StateFlow<String> = _collegeEnrollmentInput.asStateFlow()

    private val _collegeEmailInput = MutableStateFlow("")
    val collegeEmailInput: StateFlow<String> = _collegeEmailInput.asStateFlow()

    private val _collegeOtpInput = MutableStateFlow("")
    val collegeOtpInput: StateFlow<String> = _collegeOtpInput.asStateFlow()




    /**
     * The registration step also starts at 1, matching collegeBonusStep.
     */
    private val _registrationStep = MutableStateFlow(1)
    val registrationStep: StateFlow<Int> = _registrationStep.asStateFlow()

    private val _regName = MutableStateFlow("")
    val regName: StateFlow<String> = _regName.asStateFlow()

    private val _regMobile = MutableStateFlow("")
    val regMobile: StateFlow<String> = _regMobile.asStateFlow()

    private val _regEmail = MutableStateFlow("")
    val regEmail: StateFlow<String> = _regEmail.asStateFlow()

    private val _regEmailToken = MutableStateFlow("")
    val regEmailToken: StateFlow<String> = _regEmailToken.asStateFlow()

    private val _regWhatsappToken = MutableStateFlow("")
    val regWhatsappToken: StateFlow<String> = _regWhatsappToken.asStateFlow()

    /**
     * Null means no OTP id is held yet.
     */
    private val _regEmailOtpId = MutableStateFlow<Int?>(null)
    val regEmailOtpId: StateFlow<Int?> = _regEmailOtpId.asStateFlow()

    private val _regWhatsappOtpId = MutableStateFlow<Int?>(null)
    val regWhatsappOtpId: StateFlow<Int?> = _regWhatsappOtpId.asStateFlow()

    /**
     * Both cooldowns start at 0. Each has a matching Job field below.
     */
    private val _emailCooldownSec = MutableStateFlow(0)
    val emailCooldownSec: StateFlow<Int> = _emailCooldownSec.asStateFlow()

    private val _whatsappCooldownSec = MutableStateFlow(0)
    val whatsappCooldownSec: StateFlow<Int> = _whatsappCooldownSec.asStateFlow()

    private var emailCooldownJob: Job? = null
    private var whatsappCooldownJob: Job? = null
    private var pricingJob: Job? = null
    /**
     * Kept beside pricingJob as a plain counter. It is not a flow, so the UI never observes it.
     */
    private var pricingRequestId: Long = 0L
    /**
     * These guards are plain vars, not flows. The UI cannot observe them, and they start false for
     * each new instance.
     */
    private var isKioskConnectInFlight: Boolean = false
    private var isRechargeOrderInFlight: Boolean = false
    private var isVerificationInFlight: Boolean = false




    /**
     * viewModelScope runs on Main.immediate, so this body can start before the properties declared
     * below it are initialized. Anything refreshDashboard reads must be declared above this block.
     * isLoggedIn is read once here, so a login after construction does not trigger this refresh.
     */
    init {
        viewModelScope.launch {
            if (sessionManager.isLoggedIn.value) {
                refreshDashboard()
            }
        }
    }

    /**
     * Kept private and not exposed as a StateFlow, unlike the other selections here.
     */
    private val selectedOfferId = MutableStateFlow<Long?>(null)

    private val _kioskConnectData = MutableStateFlow<KioskConnectData?>(null)
    val kioskConnectData: StateFlow<KioskConnectData?> = _kioskConnectData.asStateFlow()

    /**
     * The new theme reaches the UI only through appTheme, which reads
     * sessionManager.themePreference.
     */
    fun setAppTheme(theme: SessionManager.AppTheme) {
        sessionManager.saveThemePreference(theme)
    }

    /**
     * Fire-and-forget: isLoading is not set and nothing is caught here. Results arrive through
     * rechargeOffers.
     */
    fun fetchRechargeOffers() {
        viewModelScope.launch {
            repository.fetchRechargeOffers()
        }
    }

    /**
     * Runs without launching a coroutine. Passing null is allowed by the parameter type.
     */
    fun selectActiveJob(job: PrintJob?) {
        repository.setActiveJob(job)
    }
}
