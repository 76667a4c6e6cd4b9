/*
 * Holds a document-upload response whose fields are all optional and may arrive under differing
 * JSON keys, and converts it into a PrintJob. Moshi's generated adapter fills the properties.
 * toPrintJob then takes the first non-null alias for each value, applies defaults, and turns raw
 * mode and side codes into display labels.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Flexible metadata model for a document upload
 * which resolves differences between backend JSON fields.
 */
@JsonClass(generateAdapter = true)
data class UploadDocumentData(
    @Json(name = "id") val id: String? = null,
    @Json(name = "job_id") val jobId: String? = null,
    @Json(name = "job_token") val jobToken: String? = null,
    @Json(name = "filename") val filename: String? = null,
    @Json(name = "file_name") val fileName: String? = null,
    @Json(name = "original_filename") val originalFilename: String? = null,
    @Json(name = "file_size_bytes") val fileSizeBytes: Long? = null,
    @Json(name = "file_size") val fileSize: Long? = null,
    @Json(name = "page_count") val pageCount: Int? = null,
    @Json(name = "pages") val pages: Int? = null,
    @Json(name = "print_mode") val printMode: String? = null,
    @Json(name = "paper_size") val paperSize: String? = null,
    @Json(name = "sides") val sides: String? = null,
    @Json(name = "copies") val copies: Int? = null,
    @Json(name = "price_per_page") val pricePerPage: Double? = null,
    @Json(name = "total_price") val totalPrice: Double? = null,
    @Json(name = "amount") val amount: Double? = null,
    @Json(name = "status") val status: String? = null
) {
    fun toPrintJob(): PrintJob {
        // Priority is jobId, then id, then jobToken, falling back to an empty string when all
        // three are null.
        val finalJobId = this.jobId ?: this.id ?: this.jobToken ?: ""
        val finalFileName = this.filename ?: this.fileName ?: this.originalFilename ?: "Document.pdf"
        // Counts of zero or less are skipped. For example, pageCount 0 with pages 3 gives 3, and
        // both missing gives 1.
        val finalPages = this.pageCount?.takeIf { it > 0 } ?: this.pages?.takeIf { it > 0 } ?: 1
        // totalPrice wins over amount. The total is never recomputed from pricePerPage and copies.
        val finalPrice = this.totalPrice ?: this.amount ?: 0.0
        val finalFileSize = this.fileSizeBytes ?: this.fileSize ?: 0L
        
        // equals on a nullable String accepts null, and the match ignores case, so "color" gives
        // "Colour". A null value or any other code gives "Black & White".
        val colorLabel = if (this.printMode.equals("COLOR", true)) "Colour" else "Black & White"
        // Uppercasing turns "a4" into "A4".
        val sizeLabel = this.paperSize?.uppercase() ?: "A4"
        val sidesLabel = if (this.sides.equals("DOUBLE", true)) "Double-sided" else "Single-sided"
        
        // pageCount and pagesCountAlias receive the same resolved value. jobToken is passed
        // through and may still be null.
        return PrintJob(
            id = finalJobId,
            fileName = finalFileName,
            fileSizeBytes = finalFileSize,
            pageCount = finalPages,
            pagesCountAlias = finalPages,
            printMode = colorLabel,
            paperSize = sizeLabel,
            sides = sidesLabel,
            copies = this.copies ?: 1,
            pricePerPage = this.pricePerPage ?: 0.0,
            totalPrice = finalPrice,
            status = this.status ?: "PENDING_CONFIGURATION",
            jobToken = this.jobToken
        )
    }
}
