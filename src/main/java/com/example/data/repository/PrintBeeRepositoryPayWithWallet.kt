/*
 * Pays for one print job from the wallet and returns the updated job. Invoking the class validates
 * the job token, makes sure a CSRF token exists, checks the cached wallet total against the job
 * price, then posts the payment. On a 403 it retries once with a fresh CSRF token. On success it
 * refreshes balance, jobs and transactions through the repository, fills in a missing print code,
 * and publishes the job as the repository's active job. Failures come back as Result.failure,
 * except cancellation, which is rethrown.
 */
package com.example.data.repository

import com.example.data.model.PrintJob
import com.example.data.model.WalletPayRequest
import java.util.concurrent.CancellationException

class PrintBeeRepositoryPayWithWallet(
    private val job: PrintJob,
    private val repository: PrintBeeRepository
) {
    suspend operator fun invoke(): Result<PrintJob> {
        // The token must be exactly 64 hex characters, so a 63-character token or one containing
        // 'g' is rejected. A null token becomes empty and fails the blank check.
        val hex64Regex = Regex("^[a-fA-F0-9]{64}$")
        val tokenToUse = job.jobToken ?: ""
        if (tokenToUse.isBlank() || !tokenToUse.matches(hex64Regex)) {
            return Result.failure(IllegalArgumentException("Valid 64-character hexadecimal job_token is required for wallet payment."))
        }

        // The session's cached token is used first, and a new one is fetched only when it is null
        // or blank. If that fetch also yields nothing, the fetch's error message, or else a fixed
        // message, becomes the failure.
        var csrfToken = repository.sessionManager.csrfToken
        if (csrfToken.isNullOrBlank()) {
            val csrfResult = repository.fetchWalletCsrf()
            csrfToken = csrfResult.getOrNull()
            if (csrfToken.isNullOrBlank()) {
                val localizedErrorMsg = csrfResult.exceptionOrNull()?.message ?: "Server-issued CSRF token is missing. Please ensure /api/mobile/wallet-csrf.php is deployed on the server."
                return Result.failure(IllegalStateException(localizedErrorMsg))
            }
        }

        // The check reads the locally cached wallet state, not a fresh server value. With
        // displayTotal 40 and totalPrice 50, it fails before any request is sent.
        val currentWallet = repository._wallet.value
        if (currentWallet.displayTotal < job.totalPrice) {
            return Result.failure(IllegalStateException("Insufficient wallet balance. Required: ₹${job.totalPrice}, Total available: ₹${currentWallet.displayTotal}"))
        }

        return try {
            var payRequest = WalletPayRequest(tokenToUse, csrfToken)
            var payResp = repository.apiClient.apiService.walletPayPrint(payRequest)

            // If fetching a fresh token fails, the original 403 response falls through to the
            // error branch below.
            if (payResp.code() == 403) {
                val freshCsrf = repository.fetchWalletCsrf().getOrNull()
                if (!freshCsrf.isNullOrBlank()) {
                    csrfToken = freshCsrf
                    payRequest = WalletPayRequest(tokenToUse, freshCsrf)
                    payResp = repository.apiClient.apiService.walletPayPrint(payRequest)
                }
            }

            if (payResp.isSuccessful && payResp.body() != null) {
                val baseRes = payResp.body()!!
                if (baseRes.isSuccess) {
                    val successData = baseRes.data
                    val serverPrintCode = successData?.printCode?.trim() ?: ""
                    val serverStatus = successData?.status?.trim() ?: ""

                    // These refreshes run before the job lookup below, so _printJobs can already
                    // hold the server's version of this job.
                    repository.fetchWalletBalance()
                    repository.fetchPrintJobs()
                    repository.fetchTransactions()

                    // When the server sent a blank code, getPrintCode is tried, and any exception
                    // it throws is swallowed.
                    var finalPrintCode = serverPrintCode
                    if (finalPrintCode.isBlank()) {
                        try {
                            val codeResp = repository.apiClient.apiService.getPrintCode()
                            if (codeResp.isSuccessful && codeResp.body()?.data?.printCode != null) {
                                finalPrintCode = codeResp.body()!!.data!!.printCode ?: ""
                            }
                        } catch (e: Exception) {
                            // Print code lookup is best-effort; the job's own code is used instead
                        }
                    }

                    // A job in the refreshed list with the same token wins over the local copy.
                    // The copy is marked WALLET and keeps the job's own code and status where the
                    // server gave none.
                    val matchedJob = repository._printJobs.value.find { it.jobToken == tokenToUse }
                    val updatedJob = matchedJob ?: job.copy(
                        paymentMethod = "WALLET",
                        printCode = finalPrintCode.ifBlank { job.printCode },
                        status = serverStatus.ifBlank { job.status }
                    )

                    repository._activePrintJob.value = updatedJob
                    Result.success(updatedJob)
                } else {
                    Result.failure(Exception(baseRes.displayMessage))
                }
            } else {
                Result.failure(Exception(repository.extractErrorMessage(payResp)))
            }
        } catch (e: Exception) {
            // Rethrowing lets coroutine cancellation propagate instead of becoming a failed
            // Result.
            if (e is CancellationException) throw e
            Result.failure(Exception("Wallet payment failed: ${e.message}"))
        }
    }
}
