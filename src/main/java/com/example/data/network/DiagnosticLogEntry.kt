/*
 * Holds one completed call's diagnostic record. The id defaults to a fresh random UUID, and the
 * timestamp defaults to the creation time in milliseconds.
 */
package com.example.data.network

import java.util.UUID

data class DiagnosticLogEntry(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis(),
    val method: String,
    val endpoint: String,
    val statusCode: Int,
    val durationMs: Long,
    val isSuccess: Boolean,
    val isJsonValid: Boolean,
    val authSent: Boolean,
    val message: String
)
