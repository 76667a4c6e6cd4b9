package com.example.data.repository

import android.content.Context
import android.net.Uri
import com.example.data.model.PrintJob
import com.example.data.model.ProcessDocumentRequest
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody

suspend fun PrintBeeRepository.uploadDocument(
    context: Context,
    uri: Uri,
    mimeType: String,
    onProgress: (Long, Long) -> Unit,
    fileName: String
): Result<PrintJob> {
    try {
        val contentResolver = context.contentResolver
        val descriptor = try { contentResolver.openFileDescriptor(uri, "r") } catch (e: Exception) { null }
        // The size is -1 when the descriptor cannot be opened or statSize is unknown, so both size
        // checks pass and the upload still proceeds. The descriptor is closed once the size is
        // read.
        val size = descriptor?.use { it.statSize } ?: -1L
        if (size == 0L) return Result.failure(Exception("The selected file is empty (0 bytes)."))
        // 50 × 1024 × 1024 = 52,428,800 bytes.
        if (size > 50L * 1024L * 1024L) return Result.failure(Exception("Selected file exceeds the maximum 50 MB upload limit."))

        // A blank MIME type falls back to a generic binary type.
        val mediaType = (if (mimeType.isNotBlank()) mimeType else "application/octet-stream").toMediaTypeOrNull()
        val requestBody = ProgressStreamRequestBody(
            contentResolver = contentResolver,
            uri = uri,
            contentType = mediaType,
            onProgress = onProgress
        )
        val filePart = MultipartBody.Part.createFormData("document", fileName, requestBody)

        val api = apiClient.apiService
        val response = api.uploadDocument(filePart)

        return if (response.isSuccessful && response.body() != null) {
            val wrapper = response.body()!!
            if (wrapper.isSuccess && wrapper.data != null) {
                val job = wrapper.data.toPrintJob()
                _activePrintJob.value = job

                // Automatically process the document
                val token = job.jobToken ?: ""
                // Processing is requested only for a 64-character hex token; a null or malformed
                // token skips it.
                if (Regex("^[a-fA-F0-9]{64}$").matches(token)) {
                    try {
                        apiClient.apiService.processDocument(ProcessDocumentRequest(token))
                    } catch (e: Exception) {
                        // Processing failures are ignored; the upload still succeeds
                    }
                }
                fetchPrintJobs() // Sync full list
                Result.success(job)
            } else {
                Result.failure(Exception(wrapper.displayMessage.ifBlank { "Server rejected document upload." }))
            }
        } else {
            if (response.code() == 413) {
                return Result.failure(Exception("File size exceeds server upload limit (HTTP 413)."))
            }
            // IllegalAccessException lets callers tell authentication failures apart from other
            // errors.
            if (response.code() == 401 || response.code() == 403) {
                return Result.failure(IllegalAccessException("Authentication required. Please log in."))
            }
            return Result.failure(Exception(extractErrorMessage(response)))
        }
    } catch (e: Exception) {
        // Coroutine cancellation must propagate to the caller; without this rethrow, cancelling
        // the upload would be reported as an ordinary failure Result.
        if (e is CancellationException) throw e
        return Result.failure(Exception("Document upload failed: ${e.localizedMessage ?: e.message}"))
    }
}
