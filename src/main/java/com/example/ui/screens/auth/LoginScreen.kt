/*
 * Signs in with an email or mobile number and a password, holding both typed values in saveable
 * state. It also offers routes to password reset, registration, or skipping sign-in. Every action
 * is a caller callback, and the screen never navigates by itself.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.example.ui.theme.PrintBeePrimary
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * The identifier and password are sent as typed; checking them is left to onLogin. The error
 * shown is the one the caller passes in.
 */
@Composable
fun LoginScreen(
    isLoading: Boolean,
    errorMessage: String?,
    onLogin: (identifier: String, password: String) -> Unit,
    onSkip: () -> Unit,
    onBack: () -> Unit,
    onRegister: () -> Unit,
    onForgotPassword: () -> Unit = {}
) {
    // rememberSaveable keeps both typed values, including the password, across configuration
    // changes and saved-state restoration.
    var identifier by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    AuthScaffold(title = "Sign In", onBack = onBack) {
        Text("Welcome back", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
        Text("Log in with your email or mobile number.", fontSize = 14.sp, color = TextSecondary)

        // The email keyboard is used even though a mobile number is allowed. It only shapes the
        // soft keyboard, so digits can still be typed.
        AuthTextField(identifier, { identifier = it }, "Email or Mobile", KeyboardType.Email)
        AuthTextField(password, { password = it }, "Password", KeyboardType.Password, isPassword = true)

        // onForgotPassword defaults to a no-op, so a caller that leaves it out gets a link that
        // does nothing.
        TextButton(onClick = onForgotPassword, modifier = Modifier.align(Alignment.End)) {
            Text("Forgot Password?", color = PrintBeePrimary, fontWeight = FontWeight.SemiBold)
        }

        AuthErrorText(errorMessage)
        AuthPrimaryButton("Log In", isLoading) { onLogin(identifier, password) }

        TextButton(onClick = onRegister, modifier = Modifier.fillMaxWidth()) {
            Text("New here? Create an account", color = PrintBeePrimary, fontWeight = FontWeight.SemiBold)
        }
        TextButton(onClick = onSkip, modifier = Modifier.fillMaxWidth()) {
            Text("Skip for now", color = TextMuted)
        }
    }
}
