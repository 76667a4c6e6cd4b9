/*
 * Collects an email for a password reset and shows which address the link went to. The typed email
 * and the sent address are both saveable state. The sent address is set only from the callback
 * handed to onSendResetLink. Once it is set, the confirmation line appears and the button reads
 * "Resend Link".
 */
package com.example.ui.screens.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.example.ui.theme.PrintBeePrimary
import com.example.ui.theme.StatusSuccessDark
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * The confirmation appears only when onSendResetLink calls back, so a refused address keeps the
 * form and shows the caller's error instead.
 */
@Composable
fun ForgotPasswordScreen(
    isLoading: Boolean,
    errorMessage: String?,
    onSendResetLink: (email: String, onLinkSent: () -> Unit) -> Unit,
    onBackToSignIn: () -> Unit,
    onNavigateBack: () -> Unit
) {
    var email by rememberSaveable { mutableStateOf("") }
    var sentTo by rememberSaveable { mutableStateOf<String?>(null) }

    AuthScaffold(title = "Forgot Password", onBack = onNavigateBack) {
        Text("Reset your password", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
        Text(
            "Enter the email address of your account and we will send you a link to set a new password.",
            fontSize = 14.sp,
            color = TextSecondary
        )

        AuthTextField(email, { email = it }, "Registered Email", KeyboardType.Email)
        // The caller's error and the sent confirmation can show at the same time, since neither
        // one clears the other.
        AuthErrorText(errorMessage)

        sentTo?.let {
            Text(
                "Reset link sent to $it. Check your inbox.",
                color = StatusSuccessDark,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("reset_link_sent_text")
            )
        }

        AuthPrimaryButton(if (sentTo == null) "Send Reset Link" else "Resend Link", isLoading) {
            // The address is captured when the button is tapped, so the confirmation names the
            // address that was sent even if the field changes before the callback runs. It is
            // trimmed only for display; onSendResetLink receives the raw text.
            val requested = email
            onSendResetLink(requested) { sentTo = requested.trim() }
        }

        TextButton(onClick = onBackToSignIn, modifier = Modifier.fillMaxWidth()) {
            Text("Back to Sign In", color = PrintBeePrimary, fontWeight = FontWeight.SemiBold)
        }
    }
}
