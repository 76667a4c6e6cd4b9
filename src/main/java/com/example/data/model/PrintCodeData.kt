/*
 * Describes a print-code result: hasCode defaults to false, while the code, the printed flag and
 * the job stay null when absent.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PrintCodeData(
    @Json(name = "has_code") val hasCode: Boolean = false,
    @Json(name = "print_code") val printCode: String? = null,
    @Json(name = "is_printed") val isPrinted: Boolean? = null,
    @Json(name = "job") val job: PrintJob? = null
)
