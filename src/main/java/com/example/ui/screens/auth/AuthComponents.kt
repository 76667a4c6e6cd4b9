/*
 * Provides the building blocks shared by the sign-in and registration screens: a scaffold with a
 * back arrow and a scrolling column, a single-line outlined field, a full-width primary button
 * with a loading state, and an error line. Each screen passes its content into AuthScaffold's
 * column, whose 14.dp spacing sets the gap between every field, button and message. None of these
 * pieces holds state. Field values, loading flags and error text all come from the caller.
 */
package com.example.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.PrintBeePrimary
import com.example.ui.theme.StatusError
import com.example.ui.theme.SurfaceWhite
import com.example.ui.theme.TextPrimary

/**
 * Shared frame of the sign-in screens: a top bar with a back arrow and a scrolling column.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AuthScaffold(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // The content lambda has a ColumnScope receiver, so callers can use column modifiers such as
    // align on their own children.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.Bold, fontSize = 18.sp) },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("auth_back_button")) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TextPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SurfaceWhite)
            )
        },
        containerColor = SurfaceWhite
    ) { padding ->
        // The scaffold padding comes before verticalScroll so content never scrolls under the bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content
        )
    }
}

/**
 * The field is stateless: the caller owns value and must write onValueChange back into it, or
 * typing shows nothing. isPassword only masks the text on screen. keyboardType only picks the soft
 * keyboard and does not limit what can be entered.
 */
@Composable
internal fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * The label stays visible while loading, with a small spinner before it; the button is disabled
 * meanwhile so a second tap cannot send the request twice.
 */
@Composable
internal fun AuthPrimaryButton(text: String, isLoading: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled && !isLoading,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PrintBeePrimary)
    ) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        }
        // Because the colour is set on the Text directly, the label stays white even while the
        // button is disabled instead of taking the disabled content colour.
        Text(text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, color = Color.White)
    }
}

@Composable
internal fun AuthErrorText(message: String?) {
    // Null and whitespace-only messages both draw nothing, so the caller can clear the error
    // either way. No space is reserved while it is hidden, so the content below moves up when the
    // message goes away.
    if (!message.isNullOrBlank()) {
        Text(
            text = message,
            color = StatusError,
            fontSize = 13.sp,
            modifier = Modifier.testTag("auth_error_text")
        )
    }
}
