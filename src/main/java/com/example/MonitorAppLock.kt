package com.example

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.model.User
import com.example.data.session.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun MainActivity.monitorAppLock(
    scope: CoroutineScope,
    sessionManager: SessionManager,
    currentUser: State<User?>,
    isAppLocked: MutableState<Boolean>,
    isAuthenticating: MutableState<Boolean>
) {
    val userId = currentUser.value?.id
    // Checked once at start, so the loop never starts unless lock is enabled for a signed-in user.
    if (!userId.isNullOrBlank() && sessionManager.isAppLockEnabledForUser(userId)) {
        while (scope.isActive) {
            delay(1000L)
            if (!isAppLocked.value && !isAuthenticating.value) {
                // elapsedRealtime is monotonic, so wall-clock changes cannot trigger or delay the
                // lock.
                val now = SystemClock.elapsedRealtime()
                // Lock after one minute without interaction
                if (now - lastInteractionTime >= 60000L) {
                    isAppLocked.value = true
                }
            }
        }
    }
}
