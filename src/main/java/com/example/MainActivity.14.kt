package com.example

import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.data.model.User
import com.example.data.session.SessionManager
import com.example.ui.navigation.Screen
import com.example.ui.screens.info.TermsAndPrivacyScreen
import com.example.ui.screens.profile.ProfileScreen
import com.example.ui.viewmodel.PrintBeeViewModel

// Profile and terms route content, and the lambdas that the profile route builds.
// navigateToTabRoute and triggerBiometricUnlock are declared elsewhere in this class.
class MainActivity : FragmentActivity() {

    @Composable
    private fun profileRouteContent(
        viewModel: PrintBeeViewModel,
        navController: NavHostController,
        isAppLockEnabled: State<Boolean>,
        sessionManager: SessionManager,
        currentUser: State<User?>,
        appTheme: State<SessionManager.AppTheme>,
        isAuthenticating: MutableState<Boolean>,
        isAppLocked: MutableState<Boolean>,
        composableScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val activeUser = currentUser.value
        // The uid is read once per composition, so each toggle writes the App Lock flags of the
        // user shown when the screen last recomposed.
        val activeUid = activeUser?.id
        ProfileScreen(
            currentUser = currentUser.value,
            appTheme = appTheme.value,
            onThemeSelected = { theme -> viewModel.setAppTheme(theme) },
            onCollegeBonusClick = {
                viewModel.resetCollegeBonusFlow()
                navController.navigate(Screen.CollegeBonus.route)
            },
            onWalletClick = { navigateToTabRoute(navController, Screen.Wallet.route) },
            isAppLockEnabled = isAppLockEnabled.value,
            onAppLockToggle = {
                // Both enabling and disabling App Lock require a successful biometric check
                if (isAppLockEnabled.value) {
                    // The branch is chosen from the lock state at click time, and the new value is
                    // written only from the success callback, so a failed or cancelled check
                    // leaves the setting unchanged.
                    triggerBiometricUnlock(
                        this@MainActivity,
                        isAuthenticating,
                        isAppLocked,
                        {
                            sessionManager.setAppLockEnabledForUser(activeUid, false)
                            Toast.makeText(this@MainActivity, "App Lock disabled.", Toast.LENGTH_SHORT).show()
                        },
                        {
                            Toast.makeText(this@MainActivity, "Authentication required to disable App Lock.", Toast.LENGTH_SHORT).show()
                        }
                    )
                } else {
                    triggerBiometricUnlock(
                        this@MainActivity,
                        isAuthenticating,
                        isAppLocked,
                        {
                            // Enabling also marks setup as done for this user, while disabling
                            // leaves the setup flag as it is.
                            sessionManager.setAppLockEnabledForUser(activeUid, true)
                            sessionManager.setAppLockSetupDoneForUser(activeUid, true)
                            Toast.makeText(this@MainActivity, "App Lock enabled!", Toast.LENGTH_SHORT).show()
                        },
                        {
                            Toast.makeText(this@MainActivity, "Authentication required to enable App Lock.", Toast.LENGTH_SHORT).show()
                        }
                    )
                }
            },
            onTermsClick = { navController.navigate(Screen.Terms.route) },
            onPrivacyClick = { navController.navigate(Screen.PrivacyPolicy.route) },
            onLogout = {
                viewModel.logout {
                    // Navigation runs only from the logout completion callback, after the view
                    // model has finished logging out.
                    navController.navigate(Screen.Welcome.route) {
                        // popUpTo(0) with inclusive removes every destination from the back stack,
                        // so Back on Welcome cannot return to screens of the logged-out session.
                        popUpTo(0) { inclusive = true }
                    }
                }
            },
            onHomeClick = { navigateToTabRoute(navController, Screen.Home.route) },
            onTabSelected = { tab ->
                navigateToTabRoute(navController, tab.route)
            }
        )
    }

    @Composable
    private fun termsRouteContent(
        navController: NavHostController,
        composableScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        TermsAndPrivacyScreen(
            initialTab = 0,
            onBack = { navController.popBackStack() }
        )
    }
}
