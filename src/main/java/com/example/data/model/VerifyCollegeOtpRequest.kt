/*
 * Carries the enrollment number, college email and one-time code, mapped to snake_case JSON keys.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyCollegeOtpRequest(
    @Json(name = "enrollment_number") val enrollmentNumber: String,
    @Json(name = "college_email") val collegeEmail: String,
    @Json(name = "otp") val otp: String
)
