package com.example.ui.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.PaperSize
import com.example.data.model.PriceCalculationResponse
import com.example.data.model.PrintJob
import com.example.data.model.PrintMode
import com.example.data.model.Sides
import com.example.data.repository.PrintBeeRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PrintBeeViewModel : ViewModel() {
    internal val repository = PrintBeeRepository(PrintBeeApplication.instance)
    private val _isLoading = MutableStateFlow(false)
    private val _uiMessage = MutableStateFlow<UiMessage?>(null)
    private val _uploadProgress = MutableStateFlow<UploadProgressState?>(null)
    val uploadProgress = _uploadProgress.asStateFlow()

    private val _currentDocument = MutableStateFlow<UploadedDocument?>(null)
    private val _serverJob = MutableStateFlow<PrintJob?>(null)
    val selectedDocument = _currentDocument
    val currentDocument = _currentDocument.asStateFlow()

    private val _printMode = MutableStateFlow<PrintMode?>(null)
    private val _paperSize = MutableStateFlow(PaperSize.A4)
    private val _sides = MutableStateFlow<Sides?>(null)
    private val _copies = MutableStateFlow(1)
    private val _priceSummary = MutableStateFlow<PriceCalculationResponse?>(null)
    private var pricingJob: Job? = null
    private var pricingRequestId: Long = 0L

    val printMode = _printMode.asStateFlow()
    val paperSize = _paperSize.asStateFlow()
    val sides = _sides.asStateFlow()
    val copies = _copies.asStateFlow()
    val priceSummary = _priceSummary.asStateFlow()

    fun uploadDocument(context: Context, uri: Uri, fileName: String, mimeType: String, onSuccess: (PrintJob) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _uploadProgress.value = UploadProgressState(
                stage = UploadStage.PREPARING,
                fileName = fileName,
                totalBytes = 0L
            )
            val result = repository.uploadDocument(context, uri, fileName, mimeType) { uploaded, total ->
                val progress = if (total > 0) (uploaded.toFloat() / total.toFloat()).coerceIn(0f, 1f) else 0f
                _uploadProgress.value = UploadProgressState(
                    stage = UploadStage.UPLOADING,
                    fileName = fileName,
                    totalBytes = total,
                    uploadedBytes = uploaded,
                    progress = progress
                )
            }
            // Loading is cleared before the result is handled, so the pricing below runs while not
            // loading.
            _isLoading.value = false
            result.onSuccess { job ->
                _uploadProgress.value = UploadProgressState(
                    stage = UploadStage.PROCESSING,
                    fileName = job.displayFileName,
                    totalBytes = job.fileSizeBytes
                )
                _serverJob.value = job
                _currentDocument.value = UploadedDocument(
                    uri = uri,
                    name = job.displayFileName,
                    sizeBytes = job.fileSizeBytes,
                    type = mimeType,
                    pages = job.effectivePages
                )
                // Pricing runs asynchronously, so COMPLETE is shown before the price arrives.
                recalculatePrice()
                _uploadProgress.value = UploadProgressState(
                    stage = UploadStage.COMPLETE,
                    fileName = job.displayFileName,
                    totalBytes = job.fileSizeBytes
                )
                _uiMessage.value = UiMessage.Success("Document uploaded successfully. Pages: ${job.effectivePages}")
                onSuccess(job)
            }
            result.onFailure {
                _uploadProgress.value = UploadProgressState(
                    stage = UploadStage.ERROR,
                    fileName = fileName,
                    errorMessage = it.message ?: "Document upload failed."
                )
                _uiMessage.value = UiMessage.Error(it.message ?: "Document upload failed.")
            }
        }
    }

    fun setSelectedDocument(document: UploadedDocument) {
        _currentDocument.value = document
        recalculatePrice()
    }

    fun updatePrintConfig(
        mode: PrintMode? = null,
        size: PaperSize? = null,
        sidesMode: Sides? = null,
        copiesCount: Int? = null
    ) {
        // A null argument leaves that setting unchanged, so this cannot reset mode or sides to
        // null.
        mode?.let { _printMode.value = it }
        size?.let { _paperSize.value = it }
        sidesMode?.let { _sides.value = it }
        // Copies are clamped, so 0 becomes 1 and 50 becomes 20.
        copiesCount?.let { _copies.value = it.coerceIn(1, 20) }
        recalculatePrice()
    }

    private fun recalculatePrice() {
        // Cancelling the previous pricing call and bumping the request id means only the newest
        // configuration's response can update state, even if a cancelled call has already
        // returned.
        pricingJob?.cancel()
        pricingRequestId += 1
        val requestId = pricingRequestId
        // The summary is cleared first, so payWithWallet refuses to pay until a price for the
        // current settings arrives.
        _priceSummary.value = null
        val currentServerJob = _serverJob.value
        val token = currentServerJob?.jobToken.orEmpty()
        // Server job tokens are 64 hex characters
        if (!Regex("^[a-fA-F0-9]{64}$").matches(token)) {
            // An early return leaves the summary null, so payment stays blocked until a valid
            // upload replaces the job.
            _uiMessage.value = UiMessage.Error("Upload a document with a valid server job token before pricing.")
            return
        }
        val pages = currentServerJob?.effectivePages ?: 1
        // These values are read before launching so the response is applied with the same settings
        // that were sent.
        val mode = _printMode.value
        val size = _paperSize.value
        val currentSides = _sides.value
        val copiesCount = _copies.value

        pricingJob = viewModelScope.launch {
            val result = repository.calculateServerPrice(
                jobToken = token,
                pages = pages,
                mode = mode,
                paperSize = size,
                sides = currentSides,
                copies = copiesCount
            )
            // Ignore responses to superseded pricing requests
            if (requestId != pricingRequestId) return@launch
            result.onSuccess { resp ->
                if (resp.totalAmount <= 0 || !resp.totalAmount.isFinite()) {
                    _uiMessage.value = UiMessage.Error("Server did not provide a valid print price.")
                    return@onSuccess
                }
                _priceSummary.value = resp
                // A server page count of zero or less falls back to the count that was sent.
                val effectivePages = if (resp.effectivePages > 0) resp.effectivePages else pages
                // The job is updated only if its token is unchanged, so a newer upload is not
                // overwritten by this response.
                _serverJob.value
                    ?.takeIf { it.jobToken == token }
                    ?.let {
                        _serverJob.value = it.copy(
                            colorMode = if (mode == PrintMode.COLOR) "COLOR" else "BW",
                            paperSize = size.name,
                            sides = if (currentSides == Sides.DOUBLE) "DOUBLE" else "SINGLE",
                            copies = copiesCount,
                            rawTotalPages = effectivePages,
                            effectivePages = effectivePages,
                            pricePerPage = resp.pricePerPage,
                            totalAmount = resp.totalAmount
                        )
                    }
                _currentDocument.value = _currentDocument.value?.copy(pages = effectivePages)
            }.onFailure {
                _uiMessage.value = UiMessage.Error(it.message ?: "Server pricing unavailable.")
            }
        }
    }

    fun payWithWallet(onSuccess: (PrintJob) -> Unit) {
        val summary = _priceSummary.value
        val currentJob = _serverJob.value
        if (summary == null || currentJob == null ||
            !Regex("^[a-fA-F0-9]{64}$").matches(currentJob.jobToken.orEmpty())
        ) {
            _uiMessage.value = UiMessage.Error("Wait for a valid server price before payment.")
            return
        }
        // Uploads also set the loading flag, so this blocks payment during an upload and prevents
        // a second tap from starting another payment.
        if (_isLoading.value) return
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // The charged amount is taken from the latest price summary, not from the stored
                // job.
                val jobWithAmount = currentJob.copy(totalAmount = summary.totalAmount)
                repository.payWithWallet(jobWithAmount).onSuccess {
                    _uiMessage.value = UiMessage.Success("Wallet payment confirmed by server.")
                    onSuccess(it)
                }.onFailure {
                    _uiMessage.value = UiMessage.Error(it.message ?: "Wallet payment failed.")
                }
            } finally {
                // This resets in finally so an exception or cancellation cannot leave payments
                // blocked.
                _isLoading.value = false
            }
        }
    }

}
