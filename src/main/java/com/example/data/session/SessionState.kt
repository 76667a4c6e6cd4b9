/*
 * Session is one of four states; NETWORK_ERROR carries an error message and a cached user, which
 * may be null.
 */
package com.example.data.session

import com.example.data.model.User

sealed class SessionState {
    object CHECKING : SessionState()
    object UNAUTHENTICATED : SessionState()
    data class AUTHENTICATED(val user: User) : SessionState()
    data class NETWORK_ERROR(val message: String, val cachedUser: User?) : SessionState()
}
