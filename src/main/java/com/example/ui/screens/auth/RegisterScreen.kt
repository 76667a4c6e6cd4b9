/*
 * Shows one of four registration steps chosen by the caller's registerStep, each with its own
 * fields, under a shared progress bar and above a sign-in link. Name, mobile and email are seeded
 * from the caller's stored values. The two codes and both passwords start empty and persist across
 * step changes. Each button passes the current field text to its callback, and step 2 can return
 * to step 1 through onChangeStep.
 */
package com.example.ui.screens.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.example.ui.theme.PrintBeePrimary
import com.example.ui.theme.SurfaceBorder
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * The step comes from the caller (1 details, 2 email code, 3 WhatsApp code, 4 password); this
 * screen only moves between steps through onChangeStep or the callbacks' results. Resend buttons
 * stay disabled while their cooldown is above zero.
 */
@Composable
fun RegisterScreen(
    registerStep: Int,
    regName: String,
    regMobile: String,
    regEmail: String,
    isLoading: Boolean,
    errorMessage: String?,
    emailCooldownSeconds: Int,
    whatsappCooldownSeconds: Int,
    onSendEmailOtp: (name: String, mobile: String, email: String) -> Unit,
    onVerifyEmailOtp: (otp: String) -> Unit,
    onResendEmailOtp: () -> Unit,
    onVerifyWhatsappOtp: (otp: String) -> Unit,
    onResendWhatsappOtp: () -> Unit,
    onSetCredentials: (password: String, confirmPassword: String) -> Unit,
    onChangeStep: (step: Int) -> Unit,
    onNavigateBack: () -> Unit,
    onSignInClick: () -> Unit
) {
    // Keyed on the stored values, so a reset of the flow also clears the fields.
    var name by rememberSaveable(regName) { mutableStateOf(regName) }
    var mobile by rememberSaveable(regMobile) { mutableStateOf(regMobile) }
    var email by rememberSaveable(regEmail) { mutableStateOf(regEmail) }
    // These four are not keyed, so an entered code or password stays put when the step changes and
    // reappears if the user returns to that step.
    var emailOtp by rememberSaveable { mutableStateOf("") }
    var whatsappOtp by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }

    AuthScaffold(title = "Register", onBack = onNavigateBack) {
        // The text shows registerStep as given, while the bar uses the step clamped to 1..4. For
        // example, step 2 fills 2 / 4 = 0.5, step 0 fills a quarter, and step 6 fills the whole
        // bar.
        Text("Step $registerStep of 4", color = PrintBeePrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        LinearProgressIndicator(
            progress = { registerStep.coerceIn(1, 4) / 4f },
            modifier = Modifier.fillMaxWidth(),
            color = PrintBeePrimary,
            trackColor = SurfaceBorder
        )

        // Any value other than 1, 2 or 3 falls to the else branch, so out-of-range steps show the
        // password form.
        when (registerStep) {
            1 -> {
                StepHeading("Your details", "We will send a verification code to your email.")
                AuthTextField(name, { name = it }, "Full Name")
                AuthTextField(mobile, { mobile = it }, "Mobile Number", KeyboardType.Phone)
                AuthTextField(email, { email = it }, "Email Address", KeyboardType.Email)
                AuthErrorText(errorMessage)
                // The edited local fields are sent here. The prompts in steps 2 and 3 show the
                // caller's regEmail and regMobile instead, so they reflect only what the caller
                // stored.
                AuthPrimaryButton("Send Email OTP", isLoading) { onSendEmailOtp(name, mobile, email) }
            }
            2 -> {
                StepHeading("Verify your email", "Enter the 6-digit code sent to $regEmail.")
                AuthTextField(emailOtp, { emailOtp = it }, "Email OTP", KeyboardType.Number)
                AuthErrorText(errorMessage)
                AuthPrimaryButton("Verify Email", isLoading) { onVerifyEmailOtp(emailOtp) }
                ResendButton("Resend Email OTP", emailCooldownSeconds, isLoading, onResendEmailOtp)
                // Only step 2 offers a way back to step 1; step 3 has no such button on this
                // screen.
                TextButton(onClick = { onChangeStep(1) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Change details", color = TextSecondary)
                }
            }
            3 -> {
                StepHeading("Verify your mobile", "Enter the 6-digit code sent on WhatsApp to $regMobile.")
                AuthTextField(whatsappOtp, { whatsappOtp = it }, "WhatsApp OTP", KeyboardType.Number)
                AuthErrorText(errorMessage)
                AuthPrimaryButton("Verify WhatsApp", isLoading) { onVerifyWhatsappOtp(whatsappOtp) }
                ResendButton("Resend WhatsApp OTP", whatsappCooldownSeconds, isLoading, onResendWhatsappOtp)
            }
            else -> {
                StepHeading("Set your password", "Choose a password of at least 6 characters.")
                AuthTextField(password, { password = it }, "Password", KeyboardType.Password, isPassword = true)
                AuthTextField(confirmPassword, { confirmPassword = it }, "Confirm Password", KeyboardType.Password, isPassword = true)
                AuthErrorText(errorMessage)
                // This screen does not check the 6-character minimum or that the two passwords
                // match; both go to onSetCredentials exactly as typed.
                AuthPrimaryButton("Create Account", isLoading) { onSetCredentials(password, confirmPassword) }
            }
        }

        TextButton(onClick = onSignInClick, modifier = Modifier.fillMaxWidth()) {
            Text("Already have an account? Sign In", color = PrintBeePrimary, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun StepHeading(title: String, subtitle: String) {
    // These are two bare Texts with no wrapper, so they join the caller's column and take its
    // 14.dp spacing.
    Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
    Text(subtitle, fontSize = 14.sp, color = TextSecondary)
}

/**
 * While the cooldown runs the label counts it down, e.g. "Resend in 42s".
 */
@Composable
private fun ResendButton(label: String, cooldownSeconds: Int, isLoading: Boolean, onClick: () -> Unit) {
    // A zero or negative cooldown enables the button, but it stays disabled while loading even
    // when no cooldown is running.
    TextButton(
        onClick = onClick,
        enabled = cooldownSeconds <= 0 && !isLoading,
        modifier = Modifier.fillMaxWidth()
    ) {
        // The muted colour follows only the cooldown, so while loading with no cooldown the
        // disabled label keeps the primary colour.
        Text(
            if (cooldownSeconds > 0) "Resend in ${cooldownSeconds}s" else label,
            color = if (cooldownSeconds > 0) TextMuted else PrintBeePrimary,
            fontWeight = FontWeight.SemiBold
        )
    }
}
