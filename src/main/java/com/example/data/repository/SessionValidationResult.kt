/*
 * Three outcomes of checking a session: a user, a network failure message, or unauthenticated.
 */
package com.example.data.repository

import com.example.data.model.User

sealed class SessionValidationResult {
    data class Success(val user: User) : SessionValidationResult()
    data class NetworkError(val message: String) : SessionValidationResult()
    object Unauthenticated : SessionValidationResult()
}
