package com.example

import androidx.compose.runtime.State
import com.example.data.model.User
import com.example.data.session.SessionManager

fun MainActivity.checkAppLockForUser(sessionManager: SessionManager, currentUser: State<User?>) {
    // A missing user is passed on as a null id.
    sessionManager.isAppLockEnabledForUser(currentUser.value?.id)
}
