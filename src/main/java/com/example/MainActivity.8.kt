package com.example

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.example.data.model.PrintJob
import com.example.data.model.User
import com.example.data.model.Wallet
import com.example.ui.navigation.Screen
import com.example.ui.screens.auth.OtpVerificationScreen
import com.example.ui.screens.home.HomeScreen
import com.example.ui.viewmodel.PrintBeeViewModel
import com.example.ui.viewmodel.UiMessage

class MainActivity : FragmentActivity() {
    companion object {
        private fun completeRegistrationAndGoHome(
            viewModel: PrintBeeViewModel,
            navController: NavHostController,
            pass: String,
            confirmPass: String
        ) {
            // Navigation runs only inside the callback, so Home opens only if completeRegistration
            // calls it.
            viewModel.completeRegistration(pass, confirmPass) { _ ->
                navController.navigate(Screen.Home.route) {
                    // Same as after OTP verification: Welcome and the registration screens leave
                    // the stack once Home opens.
                    popUpTo(Screen.Welcome.route) { inclusive = true }
                }
            }
        }

        private fun updateRegistrationStep(viewModel: PrintBeeViewModel, targetStep: Int) { viewModel.setRegistrationStep(targetStep) }

        // Steps back one registration step, or leaves the flow from its first step.
        private fun handleRegistrationBack(viewModel: PrintBeeViewModel, navController: NavHostController, regStep: State<Int>) {
            if (registrationStepOf(regStep) > 1) {
                viewModel.setRegistrationStep(registrationStepOf(regStep) - 1)
            } else {
                // Resetting before popping means a later visit starts the flow again from step
                // one.
                viewModel.resetRegistrationFlow()
                navController.popBackStack()
            }
        }

        private fun resetRegistrationAndGoToLogin(viewModel: PrintBeeViewModel, navController: NavHostController) {
            viewModel.resetRegistrationFlow()
            navController.navigate(Screen.Login.route) {
                // Register is popped inclusively so Back from Login does not reopen the abandoned
                // registration form.
                popUpTo(Screen.Register.route) { inclusive = true }
            }
        }

        private fun stringNavArgument(navArgument: NavArgumentBuilder) {
            navArgument.type = NavType.StringType
        }

        @Composable
        // This function shows one full screen or section of the app flow.
        private fun OtpVerificationContent(
            viewModel: PrintBeeViewModel,
            navController: NavHostController,
            isLoading: State<Boolean>,
            uiMessage: State<UiMessage?>,
            animatedScope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
        ) {
            // A missing "email" argument becomes an empty string, and that value is still passed
            // to verifyEmailOtp.
            val email = backStackEntry.arguments?.getString("email") ?: ""
            OtpVerificationScreen(
                email = email,
                isLoading = isLoadingOf(isLoading),
                errorMessage = (uiMessageOf(uiMessage) as? UiMessage.Error)?.text,
                onVerifyOtp = remember(viewModel, email, navController) {
                    { otp ->
                        viewModel.verifyEmailOtp(email, otp) {
                            navController.navigate(Screen.Home.route) {
                                // Removing Welcome and everything above it keeps Back on Home from
                                // returning into the sign-in flow.
                                popUpTo(Screen.Welcome.route) { inclusive = true }
                            }
                        }
                    }
                },
                onBack = remember(navController) { { navController.popBackStack() } }
            )
        }

        @Composable
        // This function shows one full screen or section of the app flow.
        private fun HomeContent(
            navController: NavHostController,
            viewModel: PrintBeeViewModel,
            currentUserState: State<User?>,
            walletState: State<Wallet?>,
            printJobsState: State<List<PrintJob>>,
            activeJobState: State<PrintJob?>,
            animatedScope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
        ) {
            HomeScreen(
                user = currentUserOf(currentUserState),
                wallet = walletOf(walletState),
                recentJobs = printJobsOf(printJobsState),
                activeJob = activeJobOf(activeJobState),
                onNavigateToUpload = remember(navController) {
                    { navigateToTabRoute(navController, Screen.Upload.route) }
                },
                onNavigateToMap = remember(navController) { { homeAction1(navController) } },
                onNavigateToHistory = remember(navController) { { homeAction2(navController) } },
                onNavigateToWallet = remember(navController) { { homeAction3(navController) } },
                onNavigateToProfile = remember(viewModel, navController) { { homeAction4(viewModel, navController) } },
                onNavigateToNotifications = remember(navController) { { homeAction5(navController) } },
                onNavigateToOffers = remember(navController) { { homeAction6(navController) } },
                onTopUpWallet = remember(viewModel) { { homeAction7(viewModel) } }
            )
        }

        // Switches to a tab route, keeping a single copy of each tab and saving/restoring its state.
        private fun navigateToTabRoute(navController: NavHostController, route: String) {
            // Returning early avoids another navigate call, and its back stack and state changes,
            // when the requested tab is already showing.
            if (navController.currentDestination?.route == route) return
            navController.navigate(route) {
                // Popping to the graph's start destination means switching tabs never stacks tab
                // after tab, so Back from any tab lands on the start destination.
                popUpTo(navController.graph.startDestinationId) {
                    // Saves the state of the popped tabs so a later restoreState can bring it
                    // back.
                    saveState = true
                }
                // Keeps one copy of the tab on top of the stack even if navigate is called twice
                // quickly.
                launchSingleTop = true
                restoreState = true
            }
        }
    }
}
