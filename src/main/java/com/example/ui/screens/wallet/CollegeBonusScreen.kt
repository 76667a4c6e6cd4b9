package com.example.ui.screens.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.User
import com.example.data.network.ApiConfig
import com.example.ui.theme.printBeePrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.statusSuccessDark
import com.example.ui.theme.surfaceBackground
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Student bonus in three steps ([step] 1: enrollment number and college e-mail, 2: the code sent
 * to that e-mail, 3: bonus credited). The checks and the steps belong to the caller; this screen
 * only shows them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollegeBonusScreen(
    student: User?,
    step: Int,
    enrollment: String,
    email: String,
    otp: String,
    isLoading: Boolean,
    error: String?,
    onSubmit: (String, String) -> Unit,
    onOtpChanged: (String) -> Unit,
    onSendOtp: () -> Unit,
    onVerifyOtp: () -> Unit,
    onReset: () -> Unit,
    onViewTransactions: () -> Unit,
    onBack: () -> Unit
) {
    var enrollmentText by remember { mutableStateOf(enrollment) }
    var emailText by remember { mutableStateOf(email) }
    var otpText by remember { mutableStateOf(otp) }
    val bonus = rupees(ApiConfig.STUDENT_WELCOME_BONUS_AMOUNT)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Student Bonus", fontWeight = FontWeight.Bold, fontSize = 18.sp) },
                navigationIcon = { IconButton(onClick = onBack, content = WalletScreenSingletons.backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceWhite)
            )
        },
        containerColor = surfaceBackground
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            if (step >= 3 || (step == 1 && student?.isBonusClaimed == true)) {
                Text(
                    if (step >= 3) "$bonus Student Bonus Credited!" else "Student Bonus Already Claimed",
                    color = statusSuccessDark,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Text("The bonus shows in your wallet balance and transactions.", color = textSecondary, fontSize = 13.sp)
                PrimaryButton("View Wallet", enabled = true, isLoading = false, onClick = onViewTransactions)
            } else if (step == 1) {
                Text("Verify your college e-mail and get $bonus of free prints.", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(
                    value = enrollmentText,
                    onValueChange = { enrollmentText = it.filter(Char::isDigit) },
                    label = { Text("Enrollment Number") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth().testTag("college_enrollment_input")
                )
                OutlinedTextField(
                    value = emailText,
                    onValueChange = { emailText = it.trim() },
                    label = { Text("College Email") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth().testTag("college_email_input")
                )
                Text(
                    "Accepted: " + ApiConfig.ELIGIBLE_COLLEGE_DOMAINS.joinToString(" or "),
                    color = textSecondary,
                    fontSize = 12.sp
                )
                error?.let { Text(it, color = statusError, fontSize = 13.sp) }
                PrimaryButton("Send OTP", enabled = enrollmentText.isNotBlank() && emailText.isNotBlank(), isLoading = isLoading) {
                    onSubmit(enrollmentText, emailText)
                    onSendOtp()
                }
            } else {
                Text("Enter the code sent to $email", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(
                    value = otpText,
                    onValueChange = { value -> otpText = value.filter(Char::isDigit); onOtpChanged(otpText) },
                    label = { Text("Verification Code") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth().testTag("college_otp_input")
                )
                error?.let { Text(it, color = statusError, fontSize = 13.sp) }
                PrimaryButton("Verify", enabled = otpText.isNotBlank(), isLoading = isLoading, onClick = onVerifyOtp)
                TextButton(onClick = onSendOtp, enabled = !isLoading) { Text("Resend OTP", color = printBeePrimary) }
                TextButton(onClick = onReset, enabled = !isLoading) { Text("Change Email", color = textSecondary) }
            }
        }
    }
}

@Composable
private fun PrimaryButton(text: String, enabled: Boolean, isLoading: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled && !isLoading,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = printBeePrimary)
    ) {
        if (isLoading) CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp)
        else Text(text, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    }
}
