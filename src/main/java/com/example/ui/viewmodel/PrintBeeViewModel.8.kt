package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.model.CashfreeOrderResponse
import com.example.data.model.PaperSize
import com.example.data.model.PriceCalculationResponse
import com.example.data.model.PrintJob
import com.example.data.model.PrintMode
import com.example.data.model.Sides
import com.example.data.repository.PrintBeeRepository
import com.example.data.session.SessionManager

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PrintBeeViewModel : ViewModel() {

    private val repository = PrintBeeRepository()
    private val sessionManager = SessionManager.getInstance()

    private val _isLoading = MutableStateFlow(false)
    // True while a request is being executed.
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _uiMessage = MutableStateFlow<UiMessage?>(null)
    // Message shown when an operation completes or fails.
    val uiMessage: StateFlow<UiMessage?> = _uiMessage

    // Print jobs known to the session.
    val printJobs: StateFlow<List<PrintJob>> = sessionManager.getPrintJobs()

    private val _serverJob = MutableStateFlow<PrintJob?>(null)
    // Print job currently held for quoting, payment and verification.
    val serverJob: StateFlow<PrintJob?> = _serverJob

    // Pricing Option state
    private val _printMode = MutableStateFlow<PrintMode?>(null)
    val printMode: StateFlow<PrintMode?> = _printMode

    private val _paperSize = MutableStateFlow<PaperSize?>(null)
    val paperSize: StateFlow<PaperSize?> = _paperSize

    private val _sides = MutableStateFlow<Sides?>(null)
    val sides: StateFlow<Sides?> = _sides

    private val _copies = MutableStateFlow(1)
    // Number of copies the user wants to print.
    val copies: StateFlow<Int> = _copies

    private val _priceSummary = MutableStateFlow<PriceCalculationResponse?>(null)
    // Most recent verified price quote from server
    val priceSummary: StateFlow<PriceCalculationResponse?> = _priceSummary

    private val _activeCashfreeOrder = MutableStateFlow<CashfreeOrderResponse?>(null)
    // Active server-created Cashfree order for checkout.
    val activeCashfreeOrder: StateFlow<CashfreeOrderResponse?> = _activeCashfreeOrder

    private val selectedOfferId = MutableStateFlow(0L)

    /**
     * This re-prices the held job with the current options before creating the payment order.
     */
    fun initiateCashfreePrintPayment(onOrderReady: (CashfreeOrderResponse) -> Unit) {
        val verifiedQuote = _priceSummary.value
        val verifiedJob = _serverJob.value
        val verifiedToken = verifiedJob?.jobToken.orEmpty()
        
        // Checkout needs a stored quote and a job token of exactly 64 hex characters; otherwise no
        // request is made.
        if (verifiedQuote == null || !verifiedToken.matches(Regex("^[a-fA-F0-9]{64}$"))) {
            _uiMessage.value = UiMessage.Error("Wait for a valid server price before Cashfree checkout.")
            return
        }

        // This check comes after validation, so an invalid state still shows an error even while a
        // request is running.
        if (_isLoading.value) return

        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Re-validate the server price before creating the payment order
                val finalPriceRes = repository.calculateServerPrice(
                    jobToken = verifiedToken,
                    pages = verifiedJob?.effectivePages ?: 1,
                    mode = _printMode.value,
                    paper = _paperSize.value,
                    sides = _sides.value,
                    copies = _copies.value
                )
                val finalPrice = finalPriceRes.getOrNull()
                
                // A failed call or a total of zero or less clears the stored quote, so checkout
                // cannot proceed on a price the server no longer confirms.
                if (finalPrice == null || finalPrice.totalAmount <= 0.0) {
                    _priceSummary.value = null
                    _uiMessage.value = UiMessage.Error("This printing option is currently unavailable. Price could not be verified by server.")
                    return@launch
                }

                // The fresh server price replaces the earlier quote and is the amount copied into
                // the order's job.
                _priceSummary.value = finalPrice
                
                // Construct the job with verified price
                val jobWithFinalPrice = (verifiedJob ?: PrintJob(
                    id = "job_pending",
                    jobToken = verifiedToken
                )).copy(
                    pricePerPage = finalPrice.pricePerPage,
                    totalAmount = finalPrice.totalAmount
                )

                // The callback runs only after the order is stored and the pending payment is
                // saved.
                repository.createCashfreePrintOrder(jobWithFinalPrice).onSuccess { order ->
                    _activeCashfreeOrder.value = order
                    // The order id and token are saved here so that verification can still resolve
                    // them from the pending session after the checkout flow returns.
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

    private var isVerificationInFlight = false

    /**
     * The token resolves in order: the argument, the server job, then the pending session; if none
     * is valid, it is empty.
     */
    fun autoVerifyCashfreePayment(orderId: String, jobToken: String, onSuccess: (PrintJob) -> Unit) {
        // A verification that is already running causes later calls to be ignored.
        if (isVerificationInFlight) return
        
        val hex64Regex = Regex("^[a-fA-F0-9]{64}$")
        val pendingSession = sessionManager.getPendingCashfreePayment()

        // Fall back to the server job's or the pending payment's token when the given one is invalid
        val resolvedToken = jobToken.takeIf { it.matches(hex64Regex) }
            ?: _serverJob.value?.jobToken?.takeIf { it.matches(hex64Regex) }
            ?: pendingSession?.jobToken?.takeIf { it.matches(hex64Regex) }
            ?: ""

        // A blank order id falls back to the pending session's id, and then to an empty string.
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
            isVerificationInFlight = true
            _isLoading.value = true
            try {
                val result = repository.verifyPrintPayment(
                    job = jobToVerify,
                    orderId = resolvedOrderId,
                    paymentId = ""
                )
                result.onSuccess { verifiedJob ->
                    _serverJob.value = verifiedJob
                    _uiMessage.value = UiMessage.Success("Payment verified! Print code: ${verifiedJob.printCode}")
                    onSuccess(verifiedJob)
                }.onFailure { error ->
                    _uiMessage.value = UiMessage.Error(error.message ?: "Payment verification pending.")
                }
            } finally {
                // Reset in finally so that a failure or exception never leaves verification
                // blocked for later calls.
                isVerificationInFlight = false
                _isLoading.value = false
            }
        }
    }

    /**
     * This passes the server job's token, or an empty string, which makes the fallback token
     * resolution run.
     */
    fun verifyCashfreePrintPayment(orderId: String, paymentSessionId: String, onSuccess: (PrintJob) -> Unit) {
        val targetJob = _serverJob.value
        autoVerifyCashfreePayment(orderId, targetJob?.jobToken.orEmpty(), onSuccess)
    }

    fun getSelectedOfferId(): MutableStateFlow<Long> = selectedOfferId

    fun selectRechargeOffer(offerId: Long) {
        selectedOfferId.value = offerId
    }

}
