/*
 * Shows a modal prompt asking the user to turn on App Lock: a Dialog hosts a rounded card with a
 * shield badge, a title, an explanation and two actions. It holds no state of its own and only
 * reports the choice through the two callbacks. A Compose Dialog stays on screen as long as it is
 * composed, so the caller must stop composing this function after either callback fires. Otherwise
 * the prompt stays up.
 */
package com.example.ui.screens.security

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.theme.printBeePrimary
import com.example.ui.theme.printBeePrimaryLight
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Dialog explaining the App Lock security feature.
 * - "Enable App Lock" calls [onEnableClick].
 * - "Not Now" (and any dismiss request) calls [onNotNowClick].
 */
@Composable
fun AppLockSetupDialog(
    onEnableClick: () -> Unit,
    onNotNowClick: () -> Unit
) {
    // Not dismissable via outside tap or back gesture: the user must make an
    // explicit choice.
    val dialogProperties = DialogProperties(
        dismissOnBackPress = false,
        dismissOnClickOutside = false
    )

    // Because both dismiss flags are off, this handler is not reached by back press or outside
    // taps. Pointing it at the same callback as "Not Now" keeps every exit besides enabling on a
    // single path.
    Dialog(
        onDismissRequest = onNotNowClick,
        properties = dialogProperties
    ) {
        // The test tag on the card, and those on both buttons below, let UI tests find these nodes
        // without matching on the visible text.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("app_lock_setup_dialog"),
            shape = RoundedCornerShape(24.dp),
            color = surfaceWhite,
            shadowElevation = 8.dp
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The clip is applied before the background, so the light fill is drawn inside the
                // circle and not as a square. Swapping the two modifiers would show square
                // corners.
                Box(
                    modifier = Modifier
                        .size(60.dp)
                        .clip(CircleShape)
                        .background(printBeePrimaryLight),
                    contentAlignment = Alignment.Center
                ) {
                    // The content description is null, so screen readers skip the shield. The
                    // title and body text carry the meaning instead.
                    Icon(
                        imageVector = Icons.Filled.Shield,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = printBeePrimary
                    )
                }
                Spacer(Modifier.height(16.dp))

                // TextAlign.Center only centres lines within the text's own width. The Column's
                // horizontal alignment is what centres the whole block in the card.
                Text(
                    text = "Protect Your PrintBee Account",
                    color = textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Keep your wallet, print jobs and personal information secure using your phone's screen lock.",
                    color = textSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp
                )
                Spacer(Modifier.height(24.dp))

                // Only the container colour is overridden. The label keeps the default content
                // colour from ButtonDefaults.
                Button(
                    onClick = onEnableClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("app_lock_enable_button"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = printBeePrimary)
                ) { Text("Enable App Lock", fontWeight = FontWeight.SemiBold) }

                Spacer(Modifier.height(8.dp))

                // The lighter TextButton styling ranks "Not Now" below the filled enable button.
                // It spans the full width so it lines up with the button above.
                TextButton(
                    onClick = onNotNowClick,
                    modifier = Modifier.fillMaxWidth().testTag("app_lock_not_now_button")
                ) { Text("Not Now", color = textSecondary) }
            }
        }
    }
}
