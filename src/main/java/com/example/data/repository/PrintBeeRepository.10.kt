package com.example.data.repository

import android.content.Context
import com.example.data.model.CollegeStatusResponse
import com.example.data.model.PrintJob
import com.example.data.network.ApiClient
import com.example.data.session.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

// This file shows part 8 of 12 of the PrintBeeRepository class. This part holds the
// college status fetch, the print job fetch and the setters for the active print job.
// Listed members used by this part, declared elsewhere in the class:
//   fun extractErrorMessage(response: Response<*>): String
class PrintBeeRepository(private val context: Context) {

    private val apiClient = ApiClient(context)
    private val sessionManager = SessionManager(context)

    // Active Print Queue / Jobs
    private val _printJobs = MutableStateFlow<List<PrintJob>>(emptyList())
    private val _activePrintJob = MutableStateFlow<PrintJob?>(null)

    // ─── College Verification ────────────────────────────────────────

    /**
     * Fetches the college verification status. When the bonus has been claimed,
     * the stored user is updated with the college details.
     */
    suspend fun fetchCollegeStatus(): Result<CollegeStatusResponse> =
        withContext(Dispatchers.IO) {
            try {
                val response = apiClient.apiService.getCollegeStatus()
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    if (data != null) {
                        if (data.isBonusClaimed) {
                            val current = sessionManager.currentUser.value
                            // With no stored user, the status is still returned but nothing is
                            // saved.
                            if (current != null) {
                                // Null fields in the response keep the stored values rather than
                                // blanking them.
                                val updated = current.copy(
                                    isStudent = true,
                                    collegeEmail = data.collegeEmail ?: current.collegeEmail,
                                    enrollmentNumber = data.enrollmentNumber ?: current.enrollmentNumber,
                                    isCollegeVerified = true,
                                    bonusClaimed = true,
                                    collegeName = data.collegeName ?: current.collegeName
                                )
                                sessionManager.saveSession(updated)
                            }
                        }
                        Result.success(data)
                    } else {
                        // A successful call without data is a failure, and a 401 here is still
                        // treated as an expired session.
                        if (response.code() == 401) {
                            Result.failure(IllegalAccessException("Session expired. Please log in."))
                        } else {
                            Result.failure(Exception(extractErrorMessage(response)))
                        }
                    }
                } else {
                    if (response.code() == 401) {
                        Result.failure(IllegalAccessException("Session expired. Please log in."))
                    } else {
                        Result.failure(Exception(extractErrorMessage(response)))
                    }
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    // ─── Active Job ──────────────────────────────────────────────────

    fun setActivePrintJob(job: PrintJob) {
        _activePrintJob.value = job
    }

    /**
     * This writes the same state as setActivePrintJob.
     */
    fun setActiveJob(job: PrintJob) {
        _activePrintJob.value = job
    }

    // ─── Print Jobs ──────────────────────────────────────────────────

    /**
     * Refreshes the active print code job, then loads the print job list and
     * picks an active job from it when none is set.
     */
    suspend fun fetchPrintJobs(): Result<List<PrintJob>> =
        withContext(Dispatchers.IO) {
            try {
                // Try fetching active print code first if it exists
                try {
                    val codeResponse = apiClient.apiService.getPrintCode()
                    if (codeResponse.isSuccessful) {
                        val data = codeResponse.body()?.data
                        // Only a response that carries data but no usable code clears the active
                        // job. A failed response or a thrown error leaves the current active job
                        // untouched.
                        if (data != null && data.hasCode && !data.printCode.isNullOrBlank()) {
                            // With no job in the response, a default job still carries the code,
                            // so the code alone keeps an active job.
                            val activeJob = data.job ?: PrintJob()
                            val mergedJob = activeJob.copy(
                                printCode = data.printCode,
                                status = if (data.isPrinted == true) "PRINTED" else activeJob.status,
                                printStatus = if (data.isPrinted == true) "printed" else activeJob.printStatus
                            )
                            _activePrintJob.value = mergedJob
                        } else if (data != null) {
                            // Clear stale print code job state if we have no active code
                            _activePrintJob.value = null
                        }
                    }
                } catch (e: Exception) {
                    // Ignore getPrintCode errors
                }

                // The list is fetched even when the print code call failed, because that failure
                // is swallowed.
                val response = apiClient.apiService.getPrintJobs()
                // A successful response with no body is reported like an error response.
                if (response.isSuccessful && response.body() != null) {
                    val jobs = response.body()!!.itemList
                    _printJobs.value = jobs
                    
                    // Only auto-select job if none was explicitly set
                    if (_activePrintJob.value == null) {
                        // Picks in priority order: the first ready job, then the first unprinted
                        // job with a code, then any job with a code. If none match, the active job
                        // stays null.
                        val readyJob = jobs.find { it.isReadyToPrint }
                        if (readyJob != null) {
                            _activePrintJob.value = readyJob
                        } else {
                            val pendingWithCode = jobs.find { !it.isPrinted && !it.printCode.isNullOrBlank() }
                            if (pendingWithCode != null) {
                                _activePrintJob.value = pendingWithCode
                            } else {
                                val anyWithCode = jobs.find { !it.printCode.isNullOrBlank() }
                                if (anyWithCode != null) {
                                    _activePrintJob.value = anyWithCode
                                }
                            }
                        }
                    }
                    Result.success(jobs)
                } else {
                    if (response.code() == 401) {
                        Result.failure(IllegalAccessException("Session expired. Please log in."))
                    } else {
                        Result.failure(Exception(extractErrorMessage(response)))
                    }
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

}
