package com.example

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.data.model.CashfreeOrderResponse
import com.example.data.model.User
import com.example.data.model.WalletTransaction
import com.example.ui.navigation.Screen
import com.example.ui.screens.wallet.CollegeBonusScreen
import com.example.ui.screens.wallet.TransactionHistoryScreen
import com.example.ui.viewmodel.PrintBeeViewModel
import com.example.ui.viewmodel.UiMessage

class MainActivity : FragmentActivity() {

    companion object {
        // Opens the order's checkout page in Chrome, falling back to any browser
        // and finally to a toast if no browser can handle it.
        private fun openCheckout(activity: FragmentActivity, order: CashfreeOrderResponse) {
            // A null or blank checkoutUrl falls back to the payment page built from orderId.
            val url = order.checkoutUrl?.takeIf { it.isNotBlank() }
                ?: "https://payments.example/mobile/payment.php?topup_order=${order.orderId}"
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Pinning the package makes startActivity throw when Chrome is not installed,
                    // which sends control to the unpinned retry below.
                    setPackage("com.android.chrome")
                }
                activity.startActivity(intent)
            } catch (_: Exception) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(activity, "Could not open browser: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        private fun popBack(navController: NavHostController) {
            navController.popBackStack()
        }

        @Composable
        private fun collegeBonusContent(
            viewModel: PrintBeeViewModel,
            navController: NavHostController,
            currentUser: State<User?>,
            collegeStep: State<Int>,
            collegeEnrollment: State<String>,
            collegeEmail: State<String>,
            collegeOtp: State<String>,
            isLoading: State<Boolean>,
            uiMessage: State<UiMessage?>,
            scope: AnimatedContentScope,
            entry: NavBackStackEntry
        ) {
            // Keyed on viewModel so the callbacks keep their identity across recompositions and
            // are rebuilt only for a new view model instance.
            val onCollegeSubmit = remember(viewModel) {
                { enrollment: String, email: String ->
                    viewModel.setCollegeInputs(enrollment, email)
                }
            }
            val onCollegeOtpChanged = remember(viewModel) {
                { value: String -> viewModel.setCollegeOtp(value) }
            }
            val onSendOtp = remember(viewModel) {
                { viewModel.sendCollegeOtp() }
            }
            val onVerifyOtp = remember(viewModel) {
                { viewModel.verifyCollegeOtp() }
            }
            val onResetCollege = remember(viewModel) {
                { viewModel.resetCollegeBonusFlow() }
            }
            val onCollegeWalletNavigate = remember(navController) {
                {
                    navController.navigate(Screen.Wallet.route) {
                        // Popping Wallet inclusively before navigating to it leaves a single
                        // Wallet entry and drops the college screens above it, so back from the
                        // wallet skips this flow.
                        popUpTo(Screen.Wallet.route) { inclusive = true }
                    }
                }
            }
            val onCollegeBack = remember(navController) {
                { popBack(navController) }
            }

            // Read into a local so the smart cast to UiMessage.Error works; only errors reach the
            // screen, and other messages pass null.
            val uiMessageCurrent = uiMessage.value
            CollegeBonusScreen(
                student = currentUser.value,
                step = collegeStep.value,
                enrollment = collegeEnrollment.value,
                email = collegeEmail.value,
                otp = collegeOtp.value,
                isLoading = isLoading.value,
                error = if (uiMessageCurrent is UiMessage.Error) uiMessageCurrent.text else null,
                onSubmit = onCollegeSubmit,
                onOtpChanged = onCollegeOtpChanged,
                onSendOtp = onSendOtp,
                onVerifyOtp = onVerifyOtp,
                onReset = onResetCollege,
                onViewTransactions = onCollegeWalletNavigate,
                onBack = onCollegeBack
            )
        }

        @Composable
        private fun transactionHistoryContent(
            navController: NavHostController,
            transactions: State<List<WalletTransaction>>,
            scope: AnimatedContentScope,
            entry: NavBackStackEntry
        ) {
            val onHistoryBack = remember(navController) {
                { popBack(navController) }
            }
            TransactionHistoryScreen(
                transactions = transactions.value,
                onBack = onHistoryBack
            )
        }

        private fun navigateToTabRoute(navController: NavHostController, route: String) {
            // Reselecting the current tab stops here, so the screen is not rebuilt and its state
            // is kept.
            if (navController.currentDestination?.route == route) return
            navController.navigate(route) {
                // Popping to the start destination keeps only one tab on the stack; saveState
                // keeps the popped tab's stack so restoreState can bring it back later.
                popUpTo(navController.graph.startDestinationId) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }
}
