package com.example.data.repository

import com.example.data.model.CashfreeOrderResponse
import com.example.data.model.LoginRequest
import com.example.data.model.PrintJob
import com.example.data.model.RechargeOffer
import com.example.data.model.SendOtpRequest
import com.example.data.model.SendOtpResponse
import com.example.data.model.User
import com.example.data.model.Wallet
import com.example.data.model.WalletTransaction
import com.example.data.network.ApiClient
import com.example.data.session.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Response

/**
 * Holds wallet, transaction, print job, payment order and offer state as read-only StateFlows,
 * with network calls for auth.
 */
class PrintBeeRepository(
    private val apiClient: ApiClient,
    private val sessionManager: SessionManager
) {

    // Observable States
    private val _wallet = MutableStateFlow(Wallet(0.0, 0.0, 0.0, 0.0))
    val wallet: StateFlow<Wallet> = _wallet.asStateFlow()

    private val _transactions = MutableStateFlow<List<WalletTransaction>>(emptyList())
    val transactions: StateFlow<List<WalletTransaction>> = _transactions.asStateFlow()

    private val _printJobs = MutableStateFlow<List<PrintJob>>(emptyList())
    val printJobs: StateFlow<List<PrintJob>> = _printJobs.asStateFlow()

    // Active Cashfree Order for UI observation
    private val _activeCashfreeOrder = MutableStateFlow<CashfreeOrderResponse?>(null)
    val activeCashfreeOrder: StateFlow<CashfreeOrderResponse?> = _activeCashfreeOrder.asStateFlow()

    private val _activePrintJob = MutableStateFlow<PrintJob?>(null)
    val activePrintJob: StateFlow<PrintJob?> = _activePrintJob.asStateFlow()

    private val _rechargeOffers = MutableStateFlow<List<RechargeOffer>>(emptyList())
    val rechargeOffers: StateFlow<List<RechargeOffer>> = _rechargeOffers.asStateFlow()


    // Default recharge offers
    val defaultOffers = listOf(
        RechargeOffer(id = 1, title = "Pay ₹1, get ₹11", price = 100, coinBonus = 1000, totalCoins = 1100, description = "BEST OFFER"),
        RechargeOffer(id = 2, title = "Popular ₹20 Top-up", price = 2000, coinBonus = 0, totalCoins = 2000, description = "POPULAR", isPopular = true),
        RechargeOffer(id = 3, title = "Extra Value ₹50", price = 5000, coinBonus = 0, totalCoins = 5000, description = "EXTRA VALUE"),
        RechargeOffer(id = 4, title = "Best Deal ₹100", price = 10000, coinBonus = 0, totalCoins = 10000, description = "BEST DEAL")
    )

    /**
     * Always returns a message and never throws. Any failure to read or parse the error body falls
     * back to the fixed text for the HTTP status code.
     */
    private fun extractErrorMessage(response: Response<*>): String {
        return try {
            // The error body can only be read once, so it is read here and nowhere else for this
            // response.
            val errorBodyStr = response.errorBody()?.string()
            if (!errorBodyStr.isNullOrBlank()) {
                // A body that is not a JSON object, such as plain text or HTML, yields null here
                // and falls back to the status-code text.
                val json = try { JSONObject(errorBodyStr) } catch (e: Exception) { null }
                if (json != null) {
                    // optString returns "" for a missing key, so takeIf turns missing or blank
                    // fields into null.
                    val message = json.optString("message").takeIf { it.isNotBlank() }
                    val error = json.optString("error").takeIf { it.isNotBlank() }
                    val code = json.optString("code").takeIf { it.isNotBlank() }
                    val details = json.optString("details").takeIf { it.isNotBlank() }

                    // The priority is message with error, then message, then error, then details.
                    // For example, message "Invalid OTP", error "BAD_REQUEST" and code "E12" give
                    // "Invalid OTP (BAD_REQUEST) [Code: E12]". When message equals error, it
                    // appears only once.
                    val combinedMsg = when {
                        !message.isNullOrBlank() && !error.isNullOrBlank() && message != error -> "$message ($error)"
                        !message.isNullOrBlank() -> message
                        !error.isNullOrBlank() -> error
                        !details.isNullOrBlank() -> details
                        else -> null
                    }
                    
                    // The code is appended only when some text was found. A body carrying only a
                    // code gets the status-code text instead.
                    if (combinedMsg != null) {
                        if (code != null) "$combinedMsg [Code: $code]" else combinedMsg
                    } else {
                        when (response.code()) {
                            401 -> "Authentication required or session expired."
                            404 -> "Requested resource not found on server."
                            409 -> "Resource state conflict or already processed."
                            410 -> "This print job has expired. Please upload the document again."
                            422 -> "Validation failed (HTTP 422). Please verify selected options or document state."
                            500 -> "PrintBee server error. Please try again later."
                            else -> "Request failed with status ${response.code()}."
                        }
                    }
                } else {
                    when (response.code()) {
                        401 -> "Authentication required or session expired."
                        404 -> "Requested resource not found on server."
                        409 -> "Resource state conflict or already processed."
                        410 -> "This print job has expired. Please upload the document again."
                        422 -> "Validation failed (HTTP 422). Please verify selected options or document state."
                        500 -> "PrintBee server error. Please try again later."
                        else -> "Request failed with status ${response.code()}."
                    }
                }
            } else {
                when (response.code()) {
                    401 -> "Authentication required or session expired."
                    404 -> "Requested resource not found on server."
                    409 -> "Resource state conflict or already processed."
                    410 -> "This print job has expired. Please upload the document again."
                    422 -> "Validation failed (HTTP 422). Please verify selected options or document state."
                    500 -> "PrintBee server error. Please try again later."
                    else -> "Request failed with status ${response.code()}."
                }
            }
        } catch (e: Exception) {
            when (response.code()) {
                401 -> "Authentication required or session expired."
                404 -> "Requested resource not found on server."
                409 -> "Resource state conflict or already processed."
                410 -> "This print job has expired. Please upload the document again."
                422 -> "Validation failed (HTTP 422). Please verify selected options or document state."
                500 -> "PrintBee server error. Please try again later."
                else -> "Request failed with status ${response.code()}."
            }
        }
    }

    // --- Auth Flow ---

    suspend fun login(identifier: String, password: String): Result<User> = withContext(Dispatchers.IO) {
        // Success requires both an HTTP 2xx response with a body and isSuccess with non-null data
        // in that body. A 2xx response that reports failure uses displayMessage, or "Login
        // failed." when displayMessage is blank.
        try {
            val request = LoginRequest(
                mobileOrEmail = identifier,
                password = password
            )
            val response = apiClient.apiService.login(request)
            if (response.isSuccessful && response.body() != null) {
                val baseResp = response.body()!!
                if (baseResp.isSuccess && baseResp.data != null) {
                    val authData = baseResp.data
                    // The token and user are stored before success is returned, so callers that
                    // see success can rely on the saved session.
                    sessionManager.saveAuthData(authData.token, authData.user)
                    Result.success(authData.user)
                } else {
                    Result.failure(Exception(baseResp.displayMessage.ifBlank { "Login failed." }))
                }
            } else {
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            // Any thrown exception, including network and parse errors, becomes a failed Result
            // with this prefix rather than propagating.
            Result.failure(Exception("Authentication error: ${e.message}"))
        }
    }

    /**
     * Runs on the IO dispatcher. Unlike login, nothing is saved to the session here.
     */
    suspend fun sendRegistrationOtp(name: String, mobile: String, email: String): Result<SendOtpResponse> = withContext(Dispatchers.IO) {
        try {
            // The arguments are positional, so their order must match the SendOtpRequest
            // constructor.
            val response = apiClient.apiService.sendOtp(SendOtpRequest(name, mobile, email))
            if (response.isSuccessful && response.body() != null) {
                val baseResp = response.body()!!
                if (baseResp.isSuccess && baseResp.data != null) {
                    Result.success(baseResp.data)
                } else {
                    Result.failure(Exception(baseResp.displayMessage.ifBlank { "Failed to send registration OTP." }))
                }
            } else {
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Network error while sending OTP: ${e.message}"))
        }
    }

}
