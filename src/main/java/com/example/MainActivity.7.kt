package com.example

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavHostController
import com.example.ui.navigation.Screen
import com.example.ui.screens.auth.ForgotPasswordScreen
import com.example.ui.screens.auth.RegisterScreen
import com.example.ui.viewmodel.PrintBeeViewModel
import com.example.ui.viewmodel.UiMessage

class MainActivity : FragmentActivity() {

    /**
     * The Boolean result of popBackStack is ignored, so an empty back stack is a silent no-op.
     */
    private fun navigateBack(navController: NavHostController) {
        navController.popBackStack()
    }

    private fun navigateToRegister(navController: NavHostController) {
        navController.navigate(Screen.Register.route) {
            // Removes Login from the back stack before pushing Register, so back from Register
            // pops past Login instead of returning to it.
            popUpTo(Screen.Login.route) { inclusive = true }
        }
    }

    private fun navigateToForgotPassword(navController: NavHostController) {
        // No popUpTo here, so the screen underneath stays on the back stack and back returns to
        // it.
        navController.navigate(Screen.ForgotPassword.route)
    }

    @Composable
    private fun AnimatedContentScope.ForgotPasswordDestination(
        viewModel: PrintBeeViewModel,
        navController: NavHostController,
        isLoading: State<Boolean>,
        uiMessage: State<out UiMessage>
    ) {
        // Only an Error message is shown. Any other UiMessage kind gives a null errorMessage.
        ForgotPasswordScreen(
            isLoading = readIsLoading(isLoading),
            errorMessage = (readUiMessage(uiMessage) as? UiMessage.Error)?.text,
            onSendResetLink = { email, onLinkSent ->
                viewModel.sendForgotPasswordLink(email, onLinkSent)
            },
            onBackToSignIn = {
                navController.navigate(Screen.Login.route) {
                    // Removes ForgotPassword and everything above it before pushing Login, so
                    // pressing back on Login never reopens the reset screen. Entries below
                    // ForgotPassword stay.
                    popUpTo(Screen.ForgotPassword.route) { inclusive = true }
                }
            },
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }

    @Composable
    private fun AnimatedContentScope.RegisterDestination(
        viewModel: PrintBeeViewModel,
        navController: NavHostController,
        regStep: State<Int>,
        regName: State<String>,
        regMobile: State<String>,
        regEmail: State<String>,
        isLoading: State<Boolean>,
        uiMessage: State<out UiMessage>,
        emailCooldownSec: State<Int>,
        whatsappCooldownSec: State<Int>
    ) {
        // The success callbacks passed here are empty, so none of these calls navigates by itself.
        // Only onSetCredentials, onNavigateBack and onSignInClick receive navController.
        RegisterScreen(
            registerStep = readRegStep(regStep),
            regName = readRegName(regName),
            regMobile = readRegMobile(regMobile),
            regEmail = readRegEmail(regEmail),
            isLoading = readIsLoading(isLoading),
            errorMessage = (readUiMessage(uiMessage) as? UiMessage.Error)?.text,
            emailCooldownSeconds = readEmailCooldownSec(emailCooldownSec),
            whatsappCooldownSeconds = readWhatsappCooldownSec(whatsappCooldownSec),
            onSendEmailOtp = { name, mobile, email ->
                viewModel.sendRegistrationEmailOtp(
                    name = name,
                    mobile = mobile,
                    email = email,
                    onSuccess = { }
                )
            },
            onVerifyEmailOtp = { otp ->
                viewModel.verifyRegistrationEmailOtp(otp = otp, onSuccess = { })
            },
            onResendEmailOtp = {
                viewModel.resendRegistrationEmailOtp()
            },
            onVerifyWhatsappOtp = { otp ->
                viewModel.verifyRegistrationWhatsappOtp(otp = otp, onSuccess = { })
            },
            onResendWhatsappOtp = {
                viewModel.resendRegistrationWhatsappOtp(onSuccess = { })
            },
            onSetCredentials = { email, password ->
                onRegisterCredentials(viewModel, navController, email, password)
            },
            onChangeStep = { targetStep ->
                goToRegisterStep(viewModel, targetStep)
            },
            onNavigateBack = {
                onRegisterBack(viewModel, navController, regStep)
            },
            onSignInClick = { leaveRegister(viewModel, navController) }
        )
    }

}
