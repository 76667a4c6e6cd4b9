/*
 * Asks for the verification code sent to the given email and passes the typed text to onVerifyOtp
 * unchanged. The code survives configuration changes. Its length and characters are not checked
 * here, and the loading state and error text both come from the caller.
 */
package com.example.ui.screens.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

@Composable
fun OtpVerificationScreen(
    email: String,
    isLoading: Boolean,
    errorMessage: String?,
    onVerifyOtp: (otp: String) -> Unit,
    onBack: () -> Unit
) {
    var otp by rememberSaveable { mutableStateOf("") }

    AuthScaffold(title = "Verify Email", onBack = onBack) {
        Text("Enter verification code", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
        Text("We sent a code to $email.", fontSize = 14.sp, color = TextSecondary)

        // KeyboardType.Number only picks a numeric keypad. Any text that reaches onValueChange,
        // pasted letters included, is still accepted.
        AuthTextField(otp, { otp = it }, "OTP Code", KeyboardType.Number)
        AuthErrorText(errorMessage)
        AuthPrimaryButton("Verify", isLoading) { onVerifyOtp(otp) }
    }
}
