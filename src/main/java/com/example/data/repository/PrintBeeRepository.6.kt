package com.example.data.repository

import android.util.Log
import com.example.data.model.RechargeOffer
import com.example.data.model.Wallet
import com.example.data.model.WalletTransaction
import com.example.data.network.ApiClient
import com.example.data.session.SessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PrintBeeRepository private constructor(
    private val apiClient: ApiClient,
    private val sessionManager: SessionManager
) {
    private val _wallet = MutableStateFlow(
        Wallet(
        isSynced = false,
        isVerified = true
    ))

    private val _transactions = MutableStateFlow<List<WalletTransaction>>(emptyList())
    val transactions: StateFlow<List<WalletTransaction>> = _transactions

    suspend fun fetchWalletBalance(): Result<Wallet> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.getWalletBalance()
            val body = response.body()
            if (response.isSuccessful) {
                if (body != null) {
                    val wallet = body.toWallet()
                    _wallet.value = wallet
                    
                    val csrf = body.effectiveCsrfToken
                    // A null or blank token keeps whatever CSRF token is already stored.
                    if (!csrf.isNullOrBlank()) {
                        sessionManager.saveCsrfToken(csrf)
                    }
                    
                    // Sync bonus status detected from the wallet balance response
                    if (body.isBonusClaimed) {
                        val currentUser = sessionManager.currentUser.value
                        // The session is rewritten only when a flag would actually change, so
                        // repeated balance fetches don't re-save an already-updated user.
                        if (currentUser != null && (!currentUser.hasClaimedBonus || !currentUser.isStudentVerified)) {
                            val updatedUser = currentUser.copy(
                                collegeEmail = body.collegeEmail ?: currentUser.collegeEmail,
                                enrollmentNumber = body.enrollmentNumber ?: currentUser.enrollmentNumber,
                                hasClaimedBonus = true,
                                isStudentVerified = true,
                                isCollegeVerified = true,
                                collegeName = body.collegeName ?: currentUser.collegeName
                            )
                            sessionManager.saveSession(updatedUser)
                        }
                    }
                    
                    // An empty transaction list leaves the previously published transactions in
                    // place, and the bonus scan is skipped.
                    if (body.transactions.isNotEmpty()) {
                        _transactions.value = body.transactions
                        syncBonusStatusFromTransactions(body.transactions)
                    }
                    Result.success(wallet)
                } else {
                    // HTTP success but no parsed body: report a failure
                    if (_wallet.value.isVerified) {
                        _wallet.value = _wallet.value.copy(isVerified = true)
                    }
                    Result.failure(Exception(extractErrorMessage(response)))
                }
            } else {
                if (_wallet.value.isVerified) {
                    _wallet.value = _wallet.value.copy(isVerified = true)
                }
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            if (_wallet.value.isVerified) {
                _wallet.value = _wallet.value.copy(isVerified = true)
            }
            Result.failure(e)
        }
    }

    /**
     * This sets the bonus and verification flags from transaction text alone, and only ever sets
     * them to true.
     */
    private fun syncBonusStatusFromTransactions(transactions: List<WalletTransaction>) {
        val hasBonusTx = transactions.any { transaction ->
            val text = (transaction.title + " " + transaction.description + " " + transaction.type + " " + transaction.kind).lowercase()
            text.contains("college email") ||
            text.contains("iem/uem") ||
            text.contains("welcome reward") ||
            text.contains("welcome bonus")
        }
        if (hasBonusTx) {
            val currentUser = sessionManager.currentUser.value
            if (currentUser != null && (!currentUser.hasClaimedBonus || !currentUser.isStudentVerified)) {
                val updatedUser = currentUser.copy(
                    hasClaimedBonus = true,
                    isStudentVerified = true,
                    isCollegeVerified = true
                )
                sessionManager.saveSession(updatedUser)
            }
        }
    }

    /**
     * This always returns success, because the local session is cleared whether or not the server
     * call succeeds.
     */
    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            apiClient.apiService.logout()
            // Clear session regardless of server response to ensure clean local logout
            sessionManager.clearSession(apiClient.cookieJar)
            Result.success(Unit)
        } catch (e: Exception) {
            sessionManager.clearSession(apiClient.cookieJar)
            Result.success(Unit) // Fail-safe local clearing
        }
    }

    private val _rechargeOffers = MutableStateFlow<List<RechargeOffer>>(emptyList())
    val rechargeOffers: StateFlow<List<RechargeOffer>> = _rechargeOffers

    suspend fun fetchRechargeOffers(): Result<List<RechargeOffer>> = withContext(Dispatchers.IO) {
        try {
            // Execute network request first
            val remoteOffers = apiClient.apiService.getRechargeOffers()

            // Update recharge offers from wallet-offers.php
            if (remoteOffers.isSuccessful && remoteOffers.body() != null) {
                val body = remoteOffers.body()!!
                // A successful response whose data or item list is null clears the cached offers
                // rather than keeping the previous ones.
                val dynamicList = body.data?.itemList ?: emptyList()
                _rechargeOffers.value = dynamicList
                Log.d("PrintBeeOffers", "Successfully parsed ${dynamicList.size} live offers from wallet-offers.php")
                Result.success(dynamicList)
            } else {
                Log.e("PrintBeeOffers", "Offers API failed: HTTP ${remoteOffers.code()} ${extractErrorMessage(remoteOffers)}")
                // A failed HTTP response is not reported as an error: callers get success with the
                // offers cached from the last good fetch, or an empty list if there never was one.
                Result.success(_rechargeOffers.value)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the calling coroutine still stops instead of receiving a
            // failure Result.
            if (e is CancellationException) throw e
            Log.e("PrintBeeOffers", "Offers API parsing error: ${e.message}", e)
            Result.failure(e)
        }
    }

}
