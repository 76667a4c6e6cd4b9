/*
 * Holds a print job decoded from JSON, with a default for every field so that missing keys still
 * produce a usable object. The computed properties settle alias fields and the overlapping status
 * strings into one display value or flag each, and matching ignores case throughout.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PrintJob(
    @Json(name = "id") val id: String = "",
    @Json(name = "file_name") val fileName: String = "Document",
    @Json(name = "original_filename") val originalFilename: String? = null,
    @Json(name = "file_size_bytes") val fileSizeBytes: Long = 0,
    @Json(name = "page_count") val pageCount: Int = 1,
    @Json(name = "pages") val pagesCountAlias: Int? = null,
    @Json(name = "print_mode") val printMode: String = "BW",
    @Json(name = "paper_size") val paperSize: String = "A4",
    @Json(name = "sides") val sides: String = "SINGLE",
    @Json(name = "copies") val copies: Int = 1,
    @Json(name = "price_per_page") val pricePerPage: Double = 0.0,
    @Json(name = "total_price") val totalPrice: Double = 0.0,
    @Json(name = "amount") val amountAlias: Double? = null,
    @Json(name = "payment_method") val paymentMethod: String = "",
    @Json(name = "payment_status") val paymentStatus: String = "unpaid",
    @Json(name = "print_code") val printCode: String = "",
    @Json(name = "status") val status: String = "PENDING_CONFIGURATION",
    @Json(name = "print_status") val printStatus: String = "pending",
    @Json(name = "created_at") val createdAt: String = "",
    @Json(name = "kiosk_name") val kioskName: String = "Any PrintBee Kiosk",
    @Json(name = "job_token") val jobToken: String? = null,
    @Json(name = "paid_at") val paidAt: String? = null,
    @Json(name = "expires_at") val expiresAt: String? = null
) {
    val displayFileName: String
        get() = originalFilename?.takeIf { it.isNotBlank() } ?: fileName.ifBlank { "Document" }

    /**
     * The alias wins only when positive, so pages=0 with page_count=3 gives 3, and both zero or
     * negative gives 1.
     */
    val effectivePages: Int
        get() = pagesCountAlias?.takeIf { it > 0 } ?: pageCount.takeIf { it > 0 } ?: 1

    /**
     * Only a null alias falls back, so an amount of 0.0 hides a nonzero total_price.
     */
    val effectivePrice: Double
        get() = amountAlias ?: totalPrice

    /**
     * Either field can mark payment, and READY_FOR_PRINT in status counts as paid.
     */
    val isPaid: Boolean
        get() = paymentStatus.equals("paid", ignoreCase = true) || 
                status.equals("PAID", ignoreCase = true) ||
                status.equals("READY_FOR_PRINT", ignoreCase = true)

    val isPrinted: Boolean
        get() = printStatus.equals("printed", ignoreCase = true) || 
                printStatus.equals("completed", ignoreCase = true) ||
                status.equals("PRINTED", ignoreCase = true) ||
                status.equals("COMPLETED", ignoreCase = true)

    /**
     * Needs a print code, no printed, cancelled or expired state in either status field, and a
     * payment_status that is blank or paid, or isPaid true from status.
     */
    val isReadyToPrint: Boolean
        get() = printCode.isNotBlank() && !isPrinted && 
                !status.equals("CANCELLED", ignoreCase = true) && 
                !status.equals("EXPIRED", ignoreCase = true) &&
                !printStatus.equals("cancelled", ignoreCase = true) &&
                !printStatus.equals("expired", ignoreCase = true) &&
                (paymentStatus.isBlank() || paymentStatus.equals("paid", ignoreCase = true) || isPaid)

    val displayMode: String
        get() = when {
            // Substring match: "COLOR" or "full_colour" gives Color, and any other value,
            // including unknown ones, falls to Black & White.
            printMode.contains("color", ignoreCase = true) || printMode.contains("colour", ignoreCase = true) -> "Color"
            else -> "Black & White"
        }

    val displaySides: String
        get() = when {
            // "DOUBLE" or "double_sided" matches; every other value reads as single-sided.
            sides.contains("double", ignoreCase = true) -> "Double-sided"
            else -> "Single-sided"
        }
}
