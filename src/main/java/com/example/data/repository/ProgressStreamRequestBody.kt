/*
 * Streams the content behind a URI into an OkHttp request body and reports the running byte count
 * after each chunk. contentLength reads the size from a file descriptor and returns -1 for unknown
 * when it cannot. writeTo passes that same value to onProgress as the total.
 */
package com.example.data.repository

import android.content.ContentResolver
import android.net.Uri
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class ProgressStreamRequestBody(
    private val contentResolver: ContentResolver,
    private val uri: Uri,
    private val mediaType: MediaType?,
    private val onProgress: ((bytesWritten: Long, contentLength: Long) -> Unit)?
) : RequestBody() {

    override fun contentType(): MediaType? {
        return mediaType
    }

    override fun contentLength(): Long {
        return try {
            contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                pfd.statSize
            } ?: -1L
        } catch (e: Exception) {
            -1L
        }
    }

    override fun writeTo(sink: BufferedSink) {
        val inputStream = contentResolver.openInputStream(uri)
            ?: throw IOException("Cannot open input stream from URI: $uri")
        
        // This can be -1, so onProgress must cope with an unknown total.
        val totalLength = contentLength()
        val buffer = ByteArray(8192)
        var bytesRead: Int
        var totalBytesWritten = 0L

        inputStream.use { input ->
            while (input.read(buffer).also { bytesRead = it } != -1) {
                sink.write(buffer, 0, bytesRead)
                totalBytesWritten += bytesRead.toLong()
                onProgress?.invoke(totalBytesWritten, totalLength)
            }
        }
    }
}
