package com.example

import androidx.compose.runtime.MutableState

internal fun biometricUnlockEffect(
    activity: MainActivity,
    isAppLocked: MutableState<Boolean>,
    isAuthenticating: MutableState<Boolean>,
) {
    // Only starts an unlock while locked and no attempt is running, so a second call during an
    // attempt does nothing.
    if (isAppLocked.value && !isAuthenticating.value) {
        activity.triggerBiometricUnlock(
            isAuthenticatingState = isAuthenticating,
            isAppLockedState = isAppLocked,
        )
    }
}
