package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class User(
    @Json(name = "id") val id: String = "",
    @Json(name = "uuid") val uuid: String? = null,
    @Json(name = "name") val name: String = "",
    @Json(name = "mobile") val mobile: String = "",
    @Json(name = "email") val email: String = "",
    @Json(name = "is_email_verified") val isEmailVerified: Boolean = false,
    @Json(name = "is_student_verified") val isStudentVerified: Boolean = false,
    @Json(name = "college_email") val collegeEmail: String? = null,
    @Json(name = "enrollment_number") val enrollmentNumber: String? = null,
    @Json(name = "has_claimed_bonus") val hasClaimedBonus: Boolean = false,
    @Json(name = "bonus_claimed") val bonusClaimed: Boolean? = null,
    @Json(name = "college_name") val collegeName: String? = null,
    @Json(name = "token") val token: String? = null
) {
    /**
     * Counts as claimed if either bonus flag is set; student verification or a college email alone
     * doesn't count. A null bonusClaimed counts as not claimed.
     */
    val isBonusClaimed: Boolean get() = hasClaimedBonus || bonusClaimed == true
}
