package com.example

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.example.data.model.PaperSize
import com.example.data.model.PriceCalculationResponse
import com.example.data.model.PrintMode
import com.example.data.model.Sides
import com.example.data.model.Wallet
import com.example.ui.navigation.Screen
import com.example.ui.screens.payment.CashfreeCheckoutScreen
import com.example.ui.screens.print.ReviewOrderScreen
import com.example.ui.viewmodel.PrintBeeViewModel
import com.example.ui.viewmodel.UploadedDocument

class MainActivity : FragmentActivity() {

    private companion object {
        private fun NavArgumentBuilder.purposeArgument() {
            type = NavType.StringType
        }

        /**
         * Must stay FloatType to match getFloat in CashfreeCheckoutRevampRoute.
         */
        private fun NavArgumentBuilder.amountArgument() {
            type = NavType.FloatType
        }

        private fun NavArgumentBuilder.referenceIdArgument() {
            type = NavType.StringType
        }

        @Composable
        private fun AnimatedContentScope.PrintReviewRoute(
            viewModel: PrintBeeViewModel,
            activity: MainActivity,
            navController: NavHostController,
            currentDocState: State<UploadedDocument?>,
            printModeState: State<PrintMode>,
            paperSizeState: State<PaperSize>,
            sidesState: State<Sides>,
            copiesState: State<Int>,
            priceSummaryState: State<PriceCalculationResponse?>,
            walletState: State<Wallet?>,
            isLoadingState: State<Boolean>,
            backStackEntry: NavBackStackEntry
        ) {
            // Reading each State here subscribes this composable, so any change recomposes the
            // review screen.
            val currentDoc = currentDocState.value
            val printMode = printModeState.value
            val paperSize = paperSizeState.value
            val sides = sidesState.value
            val copies = copiesState.value
            val priceSummary = priceSummaryState.value
            val wallet = walletState.value
            val isLoading = isLoadingState.value

            val onPayWithCashfree: () -> Unit = {
                viewModel.initiateCashfreePrintPayment { paymentOrder ->
                    // Prefer the server's checkout URL, otherwise build one from the job token
                    val checkoutUrl = paymentOrder.checkoutUrl?.takeIf { it.isNotBlank() }
                        ?: paymentOrder.jobToken?.takeIf { it.isNotBlank() }?.let { token -> "https://print.example/mobile/payment.php?job=$token" }
                        ?: ""
                    
                    if (checkoutUrl.isNotBlank()) {
                        try {
                            // Try launching with Chrome package forced
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)).apply {
                                // With the payment URL missing, neither a server checkout URL nor
                                // a non-blank job token was returned, so the user gets a toast
                                // instead of an empty browser intent.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                // Forcing the Chrome package throws ActivityNotFoundException when
                                // Chrome is absent. The catch then retries without a package so
                                // any browser can handle the URL.
                                setPackage("com.android.chrome")
                            }
                            activity.startActivity(intent)
                        } catch (e: Exception) {
                            // Regular fallback
                            try {
                                // The fallback has no package, so the system picks the handler. If
                                // none exists, the toast below reports the failure.
                                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                activity.startActivity(fallbackIntent)
                            } catch (e2: Exception) {
                                android.widget.Toast.makeText(activity, "Could not open browser: ${e2.message}", android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        android.widget.Toast.makeText(activity, "No valid checkout URL from server.", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }

            ReviewOrderScreen(
                selectedDoc = currentDoc,
                printMode = printMode,
                paperSize = paperSize,
                sides = sides,
                copies = copies,
                priceCalculation = priceSummary,
                wallet = wallet,
                isLoading = isLoading,
                onPayWithWallet = {
                    viewModel.payWithWallet { completedJob ->
                        navController.navigate(Screen.PaymentSuccess.createRoute(completedJob.printCode, completedJob.totalPrice)) {
                            // Clears everything above Home so back from the success screen cannot
                            // reach the already paid review.
                            popUpTo(Screen.Home.route)
                        }
                    }
                },
                onPayWithCashfree = onPayWithCashfree,
                onRechargeWallet = {
                    navController.navigate(Screen.RechargeWallet.route)
                },
                onBack = {
                    navController.popBackStack()
                },
                onCancel = {
                    navController.popBackStack()
                }
            )
        }

        @Composable
        private fun AnimatedContentScope.CashfreeCheckoutRevampRoute(
            viewModel: PrintBeeViewModel,
            activity: MainActivity,
            navController: NavHostController,
            isLoadingState: State<Boolean>,
            backStackEntry: NavBackStackEntry
        ) {
            // A missing purpose falls into the print-payment branch of onVerified.
            val purpose = backStackEntry.arguments?.getString("purpose") ?: "PRINT_JOB"
            // The argument is stored as a Float and widened, so cents can drift: 199.99f becomes
            // about 199.99000549 as a Double. Bundle.getFloat yields 0f for a missing key, so the
            // 0.0 default only covers null arguments.
            val amount = backStackEntry.arguments?.getFloat("amount")?.toDouble() ?: 0.0
            val referenceId = backStackEntry.arguments?.getString("referenceId") ?: ""
            
            // Collection pauses while the lifecycle is below STARTED, and it resumes with the
            // latest order.
            val activeOrder by viewModel.activeCashfreeOrder.collectAsStateWithLifecycle()
            val isLoading = isLoadingState.value

            CashfreeCheckoutScreen(
                order = activeOrder,
                purpose = purpose,
                fallbackAmount = amount,
                isLoading = isLoading,
                onOpenCheckout = { checkoutUrl ->
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // Same Chrome-first launch as the review route. A missing Chrome falls
                            // through to the unpinned intent.
                            setPackage("com.android.chrome")
                        }
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        try {
                            val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            activity.startActivity(fallbackIntent)
                        } catch (e2: Exception) {
                            android.widget.Toast.makeText(activity, "Could not open browser: ${e2.message}", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                onVerified = { orderId, sessionId ->
                    if (purpose == "WALLET_RECHARGE") {
                        viewModel.verifyCashfreeRecharge(orderId, sessionId, amount, 0.0) {
                            // A wallet recharge has no print job, so the literal "none" takes the
                            // print code's place in the success route.
                            navController.navigate(Screen.PaymentSuccess.createRoute("none", amount)) {
                                // popUpTo is not inclusive, so Wallet stays under the success
                                // screen and back returns there.
                                popUpTo(Screen.Wallet.route) // Pop up to the Wallet Screen
                            }
                        }
                    } else {
                        viewModel.verifyCashfreePrintPayment(orderId, sessionId) { job ->
                            navController.navigate(Screen.PaymentSuccess.createRoute(job.printCode, job.totalPrice)) {
                                // Same stack reset as the wallet payment, so a verified order is
                                // never shown again on back.
                                popUpTo(Screen.Home.route)
                            }
                        }
                    }
                },
                onBack = {
                    navController.popBackStack()
                }
            )
        }
    }
}
