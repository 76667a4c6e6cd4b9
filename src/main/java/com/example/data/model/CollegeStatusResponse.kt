package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CollegeStatusResponse(
    @Json(name = "is_student_verified") val isStudentVerified: Boolean = false,
    @Json(name = "has_claimed_bonus") val hasClaimedBonus: Boolean = false,
    @Json(name = "bonus_claimed") val bonusClaimed: Boolean? = null,
    @Json(name = "college_email") val collegeEmail: String? = null,
    @Json(name = "enrollment_number") val enrollmentNumber: String? = null,
    @Json(name = "college_name") val collegeName: String? = null,
    @Json(name = "claimed_at") val claimedAt: String? = null
) {
    /**
     * True if either claim flag is set; a verified student or a college email alone doesn't count.
     */
    val isBonusClaimed: Boolean
        get() = hasClaimedBonus || bonusClaimed == true
}
