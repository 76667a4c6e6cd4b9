/*
 * Holds a login session read by Moshi from the keys token, user, logged_in and login_expires_in;
 * each field may be null and defaults to null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthSession(
    @param:Json(name = "token") val token: String? = null,
    @param:Json(name = "user") val user: User? = null,
    @param:Json(name = "logged_in") val loggedIn: Boolean? = null,
    @param:Json(name = "login_expires_in") val loginExpiresIn: Long? = null,
)
