package com.example

import android.content.Intent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.data.session.SessionManager
import com.example.data.session.SessionState
import com.example.ui.navigation.Screen
import com.example.ui.screens.IntroVideoScreen
import com.example.ui.screens.SplashScreen
import com.example.ui.screens.WelcomeScreen
import com.example.ui.screens.auth.LoginScreen
import com.example.ui.viewmodel.PrintBeeViewModel
import com.example.ui.viewmodel.UiMessage

/**
 * Builds the content of each navigation route. Callbacks are wrapped in remember, keyed on what
 * they capture, so recomposition reuses the same lambda until one of those objects changes.
 */
class MainActivity : FragmentActivity() {

    // Splash route: waits for the session check, then leaves the splash screen off the back stack.
    private fun splashRoute(
        sessionManager: SessionManager,
        viewModel: PrintBeeViewModel,
        navController: NavHostController,
        sessionState: State<out SessionState>,
        deepLinkIntent: State<out Intent?>
    ): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SplashScreen(
            sessionStateOf(sessionState),
            sessionManager.isIntroVideoCompleted(),
            deepLinkIntentOf(deepLinkIntent)?.data != null,
            remember(viewModel) {
                { viewModel.retryStartupSessionCheck() }
            },
            remember(navController) {
                { destination: String ->
                    navController.navigate(destination) {
                        // SplashScreen picks the destination; removing Splash means Back from
                        // there never returns to the splash.
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                }
            },
            remember(navController) {
                {
                    // This callback always goes to Home, whatever the session state.
                    navController.navigate(Screen.Home.route) {
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                }
            }
        )
    }

    // Intro video route: marks the intro as seen and continues to home or welcome.
    private fun introRoute(
        sessionManager: SessionManager,
        viewModel: PrintBeeViewModel,
        navController: NavHostController
    ): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        IntroVideoScreen(
            remember(sessionManager, viewModel, navController) {
                {
                    // The flag is saved before navigating, so the splash route reads the intro as
                    // done from then on.
                    sessionManager.markIntroVideoCompleted()
                    // Login state is read when the intro finishes, not when the lambda was
                    // remembered.
                    val nextDestination = if (viewModel.isLoggedIn.value) {
                        Screen.Home.route
                    } else {
                        Screen.Welcome.route
                    }
                    navController.navigate(nextDestination) {
                        // Dropping Intro means Back from Home or Welcome never replays the video.
                        popUpTo(Screen.Intro.route) { inclusive = true }
                    }
                }
            }
        )
    }

    /**
     * Both actions push on top of Welcome, so Back returns here.
     */
    private fun welcomeRoute(
        navController: NavHostController
    ): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        WelcomeScreen(
            remember(navController) {
                { navController.navigate(Screen.Login.route) }
            },
            remember(navController) {
                { navController.navigate(Screen.Register.route) }
            }
        )
    }

    // Login route: shows the current error message, if any, and goes home after a successful login.
    private fun loginRoute(
        viewModel: PrintBeeViewModel,
        navController: NavHostController,
        isLoading: State<Boolean>,
        uiMessage: State<out UiMessage>
    ): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        LoginScreen(
            isLoadingOf(isLoading),
            (uiMessageOf(uiMessage) as? UiMessage.Error)?.text,
            remember(viewModel, navController) {
                { id: String, pass: String ->
                    viewModel.login(id, pass) {
                        navController.navigate(Screen.Home.route) {
                            // Clears Welcome and everything above it, Login included, so Back from
                            // Home cannot reopen the login flow.
                            popUpTo(Screen.Welcome.route) { inclusive = true }
                        }
                    }
                }
            },
            remember(navController) {
                { onSkipLogin(navController) }
            },
            remember(navController) {
                { onBackFromLogin(navController) }
            },
            remember(navController) {
                { onRegisterFromLogin(navController) }
            }
        )
    }
}
