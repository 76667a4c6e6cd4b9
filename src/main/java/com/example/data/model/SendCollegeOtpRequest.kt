/*
 * Request body pairing an enrollment number with a college email; both are required and map to
 * snake_case JSON keys.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SendCollegeOtpRequest(
    @Json(name = "enrollment_number")
    val enrollmentNumber: String,
    @Json(name = "college_email")
    val collegeEmail: String,
)
