/*
 * Enumerates the states a print job can report, from QUEUED to EXPIRED.
 */
package com.example.data.model

enum class PrintJobStatus {
    QUEUED,
    PROCESSING,
    READY_FOR_PRINT,
    PRINTED,
    CANCELLED,
    EXPIRED
}
