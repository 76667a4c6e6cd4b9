package com.example.data.repository

import android.content.Context
import com.example.data.model.CashfreeOrderResponse
import com.example.data.model.RechargeRequest
import com.example.data.model.WalletTransaction
import com.example.data.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class PrintBeeRepository(private val context: Context) {
    private val apiClient = ApiClient(context)

    private val _transactions = MutableStateFlow<List<WalletTransaction>>(emptyList())
    val transactions: StateFlow<List<WalletTransaction>> = _transactions

    /**
     * Never returns a failure. On an error response, null data or an exception it succeeds with
     * the last stored list, which is empty before the first successful fetch.
     */
    suspend fun fetchTransactions(): Result<List<WalletTransaction>> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.getTransactions()
            if (response.isSuccessful && response.body()?.data != null) {
                val list = response.body()!!.data!!
                // The stored list is replaced only here, so failed calls leave it unchanged.
                _transactions.value = list
                syncBonusStatusFromTransactions(list)
                return@withContext Result.success(list)
            }
            // Keep the current list if the backend returns an error or no data
            Result.success(_transactions.value)
        } catch (e: Exception) {
            // Return the current list on a network exception
            Result.success(_transactions.value)
        }
    }

    suspend fun createCashfreeRechargeOrder(amount: Double, offerId: Long): Result<CashfreeOrderResponse> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.createCashfreeOrder(RechargeRequest(amount, offerId))
            if (response.isSuccessful && response.body()?.data != null) {
                return@withContext Result.success(response.body()!!.data!!)
            } else {
                var errorMsg = "Failed to initialize Cashfree payment"
                try {
                    // An empty error body gives an empty message, since the default applies only
                    // to a null body. A read error keeps the default.
                    errorMsg = response.errorBody()?.string() ?: errorMsg
                } catch (e: Exception) {}
                return@withContext Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            // Exceptions are returned as the failure, never thrown.
            return@withContext Result.failure(e)
        }
    }

}
