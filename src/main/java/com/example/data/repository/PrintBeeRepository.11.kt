package com.example.data.repository

import android.content.Context
import com.example.data.model.PrintJob
import com.example.data.network.ApiClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class PrintBeeRepository(private val context: Context) {

    private val apiClient = ApiClient(context)

    private val _printJobs = MutableStateFlow<List<PrintJob>>(emptyList())

    private val _activePrintJob = MutableStateFlow<PrintJob?>(null)

    // Fetches the active print job from the API, falling back through several endpoints,
    // and publishes the result.
    suspend fun fetchActivePrintJob(): Result<PrintJob?> = withContext(Dispatchers.IO) {
        // Holds the most recent exception or non-404 client error, so a later 404 never hides an
        // earlier real error.
        var lastError: Throwable? = null
        try {
            // STEP 1: Ask the backend for the print code using the print-code endpoint
            val printCodeResp = apiClient.apiService.getPrintCode()
            if (printCodeResp.isSuccessful) {
                val data = printCodeResp.body()?.data
                // A job is shown only if the backend returns hasCode == true and a non-blank code.
                if (data != null && data.hasCode == true && !data.printCode.isNullOrBlank()) {
                    // A missing job object still yields a default job carrying the code.
                    val baseJob = data.job ?: PrintJob()
                    val prefilledJob = baseJob.copy(
                        printCode = data.printCode,
                        status = if (data.isPrinted == true) "PRINTED" else baseJob.status,
                        printStatus = if (data.isPrinted == true) "printed" else baseJob.printStatus
                    )
                    _activePrintJob.value = prefilledJob
                    return@withContext Result.success(prefilledJob)
                } else {
                    // A successful response without a code is a definite "no job" and stops the
                    // chain, so later endpoints are not consulted.
                    _activePrintJob.value = null
                    return@withContext Result.success(null)
                }
            } else if (printCodeResp.code() == 401) {
                // A 401 or any 5xx ends the chain at once; only 404, other client errors and
                // exceptions move on to the next endpoint.
                return@withContext Result.failure(IllegalAccessException("Session expired. Please log in."))
            } else if (printCodeResp.code() >= 500) {
                return@withContext Result.failure(Exception(extractErrorMessage(printCodeResp)))
            } else if (printCodeResp.code() != 404) {
                lastError = Exception(extractErrorMessage(printCodeResp))
            }
        } catch (e: Exception) {
            lastError = e
        }

        // STEP 2: If the print-code endpoint gave no answer, fall back to the active print-code endpoint
        try {
            val activeResp = apiClient.apiService.getActivePrintCode()
            if (activeResp.isSuccessful) {
                _activePrintJob.value = activeResp.body()?.data
                return@withContext Result.success(activeResp.body()?.data)
            } else if (activeResp.code() == 401) {
                return@withContext Result.failure(IllegalAccessException("Session expired. Please log in."))
            } else if (activeResp.code() >= 500) {
                return@withContext Result.failure(Exception(extractErrorMessage(activeResp)))
            } else if (activeResp.code() != 404) {
                lastError = Exception(extractErrorMessage(activeResp))
            }
        } catch (e: Exception) {
            lastError = e
        }

        // STEP 3: If the active endpoint gave no answer, fall back to the alternative endpoint
        try {
            val activeCodeResp = apiClient.apiService.getActivePrintCodeAlt()
            if (activeCodeResp.isSuccessful) {
                _activePrintJob.value = activeCodeResp.body()?.data
                return@withContext Result.success(activeCodeResp.body()?.data)
            } else if (activeCodeResp.code() == 401) {
                return@withContext Result.failure(IllegalAccessException("Session expired. Please log in."))
            } else if (activeCodeResp.code() >= 500) {
                return@withContext Result.failure(Exception(extractErrorMessage(activeCodeResp)))
            } else if (activeCodeResp.code() != 404) {
                lastError = Exception(extractErrorMessage(activeCodeResp))
            }
        } catch (e: Exception) {
            lastError = e
        }

        // STEP 4: Fall back to the print job list and pick the active job from it
        try {
            val listResp = apiClient.apiService.getPrintJobs()
            // A successful response with no body is treated like any other non-401, non-5xx miss.
            if (listResp.isSuccessful && listResp.body() != null) {
                val merged = listResp.body()!!.itemList
                // The full list is published even when no live job is found in it.
                _printJobs.value = merged
                // Prefer a job ready to print, then an unprinted job with a code, then any job with a code
                val liveJob = merged.firstOrNull { it.isReadyToPrint }
                    ?: merged.firstOrNull { !it.isPrinted && it.printCode.isNotBlank() }
                    ?: merged.firstOrNull { it.printCode.isNotBlank() }
                // Null when no job in the list has a non-blank code.
                _activePrintJob.value = liveJob
                return@withContext Result.success(liveJob)
            } else if (listResp.code() == 401) {
                return@withContext Result.failure(IllegalAccessException("Session expired. Please log in."))
            } else if (listResp.code() >= 500) {
                return@withContext Result.failure(Exception(extractErrorMessage(listResp)))
            }
        } catch (e: Exception) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a failed
            // fetch.
            if (e is CancellationException) throw e
            return@withContext Result.failure(e)
        }

        if (lastError != null) {
            return@withContext Result.failure(lastError)
        }
        // Reached only when every step ended in 404 or a non-5xx error without a usable body, and
        // no error was recorded; the previously published job is returned unchanged.
        return@withContext Result.success(_activePrintJob.value)
    }

}
