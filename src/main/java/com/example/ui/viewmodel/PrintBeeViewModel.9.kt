package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.model.CashfreeOrderResponse
import com.example.data.repository.PrintBeeRepository
import com.example.data.session.SessionManager
import kotlin.math.abs

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class PrintBeeViewModel(
    private val repository: PrintBeeRepository,
    private val sessionManager: SessionManager
) : ViewModel() {

// ──────────────────────────────────────────────────────
// LOADING STATE
// ──────────────────────────────────────────────────────
    private val _isLoading = MutableStateFlow(false)

// ──────────────────────────────────────────────────────
// ACTIVE CASHFREE ORDER STATE
// ──────────────────────────────────────────────────────
    private val _activeCashfreeOrder = MutableStateFlow<CashfreeOrderResponse?>(null)

// ──────────────────────────────────────────────────────
// COLLEGE BONUS VERIFICATION FLOW STATE
// ──────────────────────────────────────────────────────
    private val _collegeBonusStep = MutableStateFlow(1) // 1: Enroll+Email, 2: OTP, 3: Success

    private val _collegeEnrollmentInput = MutableStateFlow("")

    private val _collegeEmailInput = MutableStateFlow("")

    private val _collegeOtpInput = MutableStateFlow("")

    /**
     * UI feedback messages
     */
    private val _uiMessage = MutableStateFlow<UiMessage?>(null)

    private var isRechargeOrderInFlight = false

    // WALLET & RECHARGES
// ──────────────────────────────────────────────────────
    fun initiateCashfreeRecharge(
        amount: Double,
        offerId: Long,
        onOrderReady: (CashfreeOrderResponse) -> Unit
    ) {
        // This is checked before the in-flight guard, so a non-positive offer id always reports an
        // error, even while a request is running.
        if (offerId <= 0) {
            _uiMessage.value = UiMessage.Error("Please select a valid recharge offer.")
            return
        }
        // While a recharge order request is running, further calls return silently, so repeated
        // taps don't create duplicate orders. The flag is only cleared in the finally block below.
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
                if (canReuseExisting) {
                    onOrderReady(cachedOrder)
                    // Returning here still runs the finally block, so the flag and the loading
                    // state are reset.
                    return@launch
                }
                val result = repository.createCashfreeRechargeOrder(amount = amount, offerId = offerId)
                    result.onSuccess { orderResponse ->
                    _activeCashfreeOrder.value = orderResponse
                    onOrderReady(orderResponse)
                }
                result.onFailure { e ->
                    val message = when {
                        // Failures are recognised only by their message text. Both "429" and "Too
                        // many" map to the same user-facing text.
                        e.message?.contains("429") == true -> "Too many pending recharge attempts. Please complete your active payment or try again in a few minutes."
                        e.message?.contains("Too many") == true -> "Too many pending recharge attempts. Please complete your active payment or try again in a few minutes."
                        else -> e.message ?: "Failed to initiate recharge."
                    }
                    _uiMessage.value = UiMessage.Error(message)
                }
            } finally {
                // Clearing the flag in finally means a thrown exception cannot leave later
                // recharge attempts blocked.
                isRechargeOrderInFlight = false
                _isLoading.value = false
            }
        }
    }

    fun verifyCashfreeRecharge(
        orderId: String,
        paymentSessionId: String,
        amount: Double,
        bonus: Double,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            val result = repository.verifyRechargePayment(
                orderId = orderId,
                paymentSessionId = paymentSessionId,
                amount = amount,
                bonusAmount = bonus
            )
            _isLoading.value = false
            // The success text adds bonus to amount. For example, 500.0 + 50.0 shows ₹550.0.
            result.onSuccess { newWallet ->
                _uiMessage.value = UiMessage.Success("Wallet recharged successfully! ₹${amount + bonus} credited.")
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
        _collegeEnrollmentInput.value = enrollment
        _collegeEmailInput.value = email
    }

    fun setCollegeOtp(otp: String) {
        _collegeOtpInput.value = otp
    }

    fun sendCollegeOtp() {
        val enroll = _collegeEnrollmentInput.value.trim()
        // The email is lowercased before the domain check, so a domain typed in capitals is still
        // accepted.
        val email = _collegeEmailInput.value.trim().lowercase()
        // The number must be exactly 14 characters, and each one must pass Char.isDigit.
        if (enroll.length != 14 || !enroll.all { it.isDigit() }) {
            _uiMessage.value = UiMessage.Error("College enrollment number must be exactly 14 digits.")
            return
        }
        val isDomainValid = email.endsWith("@campus-one.example") || email.endsWith("@campus-two.example")
        if (!isDomainValid) {
            _uiMessage.value = UiMessage.Error("Please enter your official @campus-one.example or @campus-two.example college email.")
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            val result = repository.sendCollegeOtp(enroll, email)
            _isLoading.value = false
            result.onSuccess { msg ->
                _uiMessage.value = UiMessage.Success(msg)
                // The flow moves to the OTP step only after the server accepts the send request.
                // On failure it stays at step 1.
                _collegeBonusStep.value = 2
            }
            result.onFailure { e ->
                _uiMessage.value = UiMessage.Error(e.message ?: "Failed to send OTP.")
            }
        }
    }

    /**
     * No local checks run here. The stored inputs are trimmed and sent as they are.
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
                // Step 3 is set only after a successful verification.
                _collegeBonusStep.value = 3
            }
            result.onFailure { e ->
                _uiMessage.value = UiMessage.Error(e.message ?: "Verification failed.")
            }
        }
    }

}
