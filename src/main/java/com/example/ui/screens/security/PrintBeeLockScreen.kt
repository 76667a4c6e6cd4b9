/*
 * Draws the lock gate as a full-window backdrop with a centered stack: a lock badge, a title, a
 * hint and one Unlock button. The button is the only control and just forwards to onRetry. Whether
 * the app unlocks, and when this screen goes away, is decided by the caller.
 */
package com.example.ui.screens.security

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.printBeePrimary
import com.example.ui.theme.printBeePrimaryLight
import com.example.ui.theme.surfaceBackground
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Full-screen App Lock gate. It fills the whole window and takes every touch, so nothing under it
 * can be seen or used while the app is locked. [onRetry] asks for the biometric check again.
 */
@Composable
fun PrintBeeLockScreen(onRetry: () -> Unit) {
    // Size, background and touch blocking all sit on this outer Box, which spans the window. The
    // column inside can therefore keep its natural height and be centered by contentAlignment.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(surfaceBackground)
            // An empty pointer handler still counts as a hit, so touches stop here.
            .pointerInput(Unit) {}
            .testTag("app_lock_screen"),
        contentAlignment = Alignment.Center
    ) {
        // Centering happens twice: the outer Box centers this column in the window, and the column
        // centers each child across its padded width.
        Column(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Clip comes before background, so the light fill is drawn as a circle around the lock
            // icon.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(printBeePrimaryLight),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no content description because the title below already states that
                // the app is locked.
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = printBeePrimary
                )
            }
            Spacer(Modifier.height(20.dp))
            Text(
                text = "PrintBee is Locked",
                color = textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Unlock with your fingerprint or your phone's screen lock to continue.",
                color = textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp
            )
            // The larger gap sets the Unlock button apart from the explanatory text above it.
            Spacer(Modifier.height(28.dp))
            // The button can be tapped any number of times; each tap simply calls onRetry again.
            // Its test tag, like the one on the outer Box, lets tests find it.
            Button(
                onClick = onRetry,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .testTag("app_lock_retry_button"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = printBeePrimary)
            ) { Text("Unlock", fontWeight = FontWeight.SemiBold) }
        }
    }
}
