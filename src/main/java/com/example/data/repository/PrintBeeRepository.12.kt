package com.example.data.repository

import com.example.data.model.PaperSize
import com.example.data.model.PriceCalculationResponse
import com.example.data.model.PrintJob
import com.example.data.model.PrintMode
import com.example.data.model.Sides
import com.example.data.network.ApiClient
import com.example.data.session.SessionManager
import com.example.data.session.SessionState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PrintBeeRepository(
    private val apiClient: ApiClient,
    private val sessionManager: SessionManager
) {

    /**
     * Validates the session by contacting the profile endpoint and updates SessionState accordingly.
     */
    suspend fun validateSessionWithServer(): SessionValidationResult = withContext(Dispatchers.IO) {
        // With no auth cookie the profile call cannot succeed, so the session is cleared without a
        // request.
        if (!apiClient.cookieJar.hasAuthCookie()) {
            sessionManager.clearSession(apiClient.cookieJar)
            return@withContext SessionValidationResult.Unauthenticated
        }

        sessionManager.setSessionState(SessionState.CHECKING)
        try {
            val response = apiClient.apiService.getProfile()
            if (response.isSuccessful && response.body() != null) {
                val profileResponse = response.body()!!
                val user = profileResponse.confirmedUser
                // The token is stored even when the profile reports failure; blank tokens never
                // replace a stored one.
                profileResponse.effectiveCsrfToken?.takeIf { it.isNotBlank() }?.let { token ->
                    sessionManager.saveCsrfToken(token)
                }
                if (profileResponse.isSuccess && user != null) {
                    // Check bonus status as well
                    val statusResp = try {
                        val sr = apiClient.apiService.getCollegeStatus()
                        if (sr.isSuccessful && sr.body()?.data != null) sr.body()!!.data else null
                    } catch (e: Exception) {
                        // Cancellation must propagate so the coroutine stops; any other failure
                        // only means the bonus status is left unknown.
                        if (e is CancellationException) throw e
                        null
                    }

                    // A claimed bonus overrides the profile's verification flags; college fields
                    // from the status response win only when non-null. If the status call fails,
                    // the profile user is kept unchanged.
                    val finalUser = if (statusResp != null && statusResp.isBonusClaimed) {
                        user.copy(
                            hasClaimedBonus = true,
                            collegeEmail = statusResp.collegeEmail ?: user.collegeEmail,
                            enrollmentNumber = statusResp.enrollmentNumber ?: user.enrollmentNumber,
                            emailVerified = true,
                            collegeVerified = true,
                            collegeName = statusResp.collegeName ?: user.collegeName
                        )
                    } else {
                        user
                    }

                    sessionManager.saveSession(finalUser)
                    sessionManager.setSessionState(SessionState.AUTHENTICATED(finalUser))
                    return@withContext SessionValidationResult.Success(finalUser)
                } else {
                    // Profile response reported failure or carried no user
                    sessionManager.clearSession(apiClient.cookieJar)
                    return@withContext SessionValidationResult.Unauthenticated
                }
            } else {
                // Remove session on 401/403
                if (response.code() == 401 || response.code() == 403) {
                    sessionManager.clearSession(apiClient.cookieJar)
                    return@withContext SessionValidationResult.Unauthenticated
                } else {
                    // Only 401 and 403 end the session. Other HTTP errors keep the cached user in
                    // the error state so the app can still show it.
                    val cached = sessionManager.getCachedUser()
                    val errMsg = "PrintBee server temporarily unavailable (HTTP ${response.code()})."
                    sessionManager.setSessionState(SessionState.NETWORK_ERROR(errMsg, cached))
                    return@withContext SessionValidationResult.NetworkError(errMsg)
                }
            }
        } catch (e: Exception) {
            // Rethrown so cancelling the caller is not reported as a connection problem.
            if (e is CancellationException) {
                throw e
            }
            val cached = sessionManager.getCachedUser()
            val errMsg = "Connection issue: ${e.localizedMessage ?: "Unable to connect to server."}"
            sessionManager.setSessionState(SessionState.NETWORK_ERROR(errMsg, cached))
            return@withContext SessionValidationResult.NetworkError(errMsg)
        }
    }

    /**
     * Calculates the print price locally.
     */
    fun calculateLocalPrice(
        pageCount: Int,
        mode: PrintMode,
        paperSize: PaperSize,
        sides: Sides,
        copies: Int
    ): PriceCalculationResponse {
        // Base page cost: colour = 10.0, otherwise 2.0
        val basePerPage = if (mode == PrintMode.COLOR) 10.0 else 2.0

        // Multipliers
        val paperMultiplier = when (paperSize) {
            PaperSize.A3 -> 2.0
            PaperSize.LEGAL -> 1.2
            PaperSize.A4 -> 1.0
        }
        val sidesMultiplier = if (sides == Sides.DOUBLE) 0.85 else 1.0

        // The per-page price is rounded to cents before multiplying. For example, colour A3
        // double-sided is 10.0 × 2.0 × 0.85 = 17.0, and mono A4 double-sided is 1.7. Three pages
        // at 1.7 with two copies gives a total of 10.2.
        val pricePerPage = Math.round((basePerPage * paperMultiplier * sidesMultiplier) * 100.0) / 100.0
        // A zero page count or zero copies yields a total of 0.0.
        val total = Math.round((pageCount * pricePerPage * copies) * 100.0) / 100.0

        // The whole total is charged to the student; the printer cost is always 0.0 here.
        return PriceCalculationResponse(
            pricePerPage = pricePerPage,
            totalPrice = total,
            totalPrinterCost = 0.0,
            studentCost = total,
            success = true
        )
    }

    /**
     * Fetches the wallet CSRF token from the server and stores it; falls back to the stored token.
     */
    suspend fun fetchWalletCsrf(): Result<String> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.getWalletCsrf()
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                val dataToken = body.data?.effectiveToken
                val rootToken = body.effectiveCsrfToken
                // The token inside data takes priority over the root-level one.
                val token = dataToken ?: rootToken
                if (!token.isNullOrBlank()) {
                    sessionManager.saveCsrfToken(token)
                    return@withContext Result.success(token)
                }
            } else {
                // A 404 returns at once without using the stored token. Other HTTP failures, blank
                // tokens and exceptions fall through to the stored token.
                if (response.code() == 404) {
                    return@withContext Result.failure(IllegalStateException("Server-issued CSRF token endpoint not found. Please ensure /api/mobile/wallet-csrf.php is deployed on the server."))
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }

        // Fall back to the stored CSRF token
        val configuredToken = sessionManager.getCsrfToken()
        if (configuredToken.isNullOrBlank()) {
            Result.failure(IllegalStateException("Server-issued CSRF token is missing. Please ensure /api/mobile/wallet-csrf.php is deployed on the server."))
        } else {
            Result.success(configuredToken)
        }
    }

    /**
     * Execute payment from student wallet. Ensures two-step flow:
     * 1. createWalletIntent() to initialize intent
     * 2. grantWalletUnlock() or confirmWalletPayment() as fallback if required
     */
    suspend fun payWithWallet(job: PrintJob): Result<PrintJob> = withContext(Dispatchers.IO) {
        try {
            // 1. Initialize wallet intent
            val intentRequest = CreateIntentRequest(pending_job_id = job.id)
            val intentResp = apiClient.apiService.createWalletIntent(intentRequest)
            if (!intentResp.isSuccessful || intentResp.body() == null) {
                return@withContext Result.failure(Exception("Wallet unlock verification failed at server (HTTP ${intentResp.code()})."))
            }
            val wallet = intentResp.body()!!
            val unlockToken = wallet.unlockToken

            // 2. Validate and Grant Unlock
            var grantAttempted = false
            // The grant step runs only when the intent returned an unlock token.
            if (!unlockToken.isNullOrBlank()) {
                grantAttempted = true
                val grantRequest = GrantUnlockRequest(
                    unlock_token = unlockToken,
                    printjob_id = wallet.printjobId ?: job.id,
                    printjob_number = job.queueNumber
                )
                val grantResp = apiClient.apiService.grantWalletUnlock(grantRequest)
                // A failed grant is not final; it falls through to confirmation when a transaction
                // id exists.
                if (grantResp.isSuccessful && grantResp.body()?.isSuccess == true) {
                    // Server data is preferred. Otherwise the local job is marked paid by wallet.
                    val paid = grantResp.body()?.data ?: job.copy(
                        status = PrintJobStatus.PAID,
                        paymentStatus = "paid",
                        paymentMethod = "wallet"
                    )
                    return@withContext Result.success(paid)
                }
            }

            val walletTransactionId = wallet.effectiveTransactionId
            // Confirmation runs when no grant was tried, or when a transaction id exists. A failed
            // grant with no transaction id skips to the final failure.
            if (!grantAttempted || !walletTransactionId.isNullOrBlank()) {
                if (walletTransactionId.isNullOrBlank()) {
                    // Reached when the intent gave neither an unlock token nor a transaction id.
                    return@withContext Result.failure(IllegalStateException("Payment status could not be verified from server. Please refresh the job instead of retrying payment."))
                }
                val confirmRequest = WalletConfirmRequest(
                    walletTransactionId = walletTransactionId,
                    printjobNumber = job.queueNumber
                )
                val confirmResp = apiClient.apiService.confirmWalletPayment(confirmRequest)
                if (confirmResp.isSuccessful && confirmResp.body()?.isSuccess == true) {
                    val paid = confirmResp.body()?.data ?: job.copy(
                        status = PrintJobStatus.PAID,
                        paymentStatus = "paid",
                        paymentMethod = "wallet"
                    )
                    return@withContext Result.success(paid)
                }
                return@withContext Result.failure(IllegalStateException("Wallet transaction was not confirmed by the server. Please refresh status before retrying."))
            }

            // Unlock grant was not confirmed and there is no wallet transaction to confirm
            Result.failure(IllegalStateException("Payment status could not be verified from server. Please refresh the job instead of retrying payment."))
        } catch (e: Exception) {
            // Cancellation propagates; every other exception, including network errors, becomes a
            // failed Result.
            if (e is CancellationException) throw e
            Result.failure(e)
        }
    }

}
