/*
 * Shows a startup screen whose status area and navigation both follow the single SessionState
 * value passed in by the caller. A keyed effect turns the two resolved states into a route string
 * after a short pause: AUTHENTICATED leads to "home", and UNAUTHENTICATED leads to "intro" or
 * "welcome" depending on the two flags. While the session is CHECKING, a spinner is shown. On
 * NETWORK_ERROR, a card appears whose buttons hand control back through onRetryConnection,
 * onContinueOffline or onNavigateNext. Apart from the looping logo animation the screen keeps no
 * state of its own, so the caller must supply a new sessionState for anything to change.
 */
package com.example.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.session.SessionState
import com.example.ui.theme.splashDarkBackground
import com.example.ui.theme.splashSpinnerCyan
import com.example.ui.theme.splashTextMuted
import kotlinx.coroutines.delay

/**
 * Parameters with defaults may be left out. With both flags false, an unauthenticated session goes
 * to "intro", and leaving onContinueOffline null hides the offline button whatever the error
 * carries.
 */
@Composable
fun SplashScreen(
    sessionState: SessionState,
    isIntroVideoCompleted: Boolean = false,
    isDeepLinkPending: Boolean = false,
    onRetryConnection: () -> Unit,
    onNavigateNext: (destination: String) -> Unit,
    onContinueOffline: (() -> Unit)? = null
) {
    // The transition runs as long as the screen stays in composition. Scale eases from 0.96 to
    // 1.02 over 1200 ms and then reverses, so one full pulse takes 2400 ms.
    val infiniteTransition = rememberInfiniteTransition(label = "splash_pulse")
    val scale by infiniteTransition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.02f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "logo_scale"
    )

    // Navigates onward once the session state has been resolved
    LaunchedEffect(sessionState) {
        // Because the effect is keyed on sessionState, a new state cancels a delay that is still
        // running. For example, CHECKING arriving 300 ms after AUTHENTICATED means no navigation
        // happens. CHECKING and NETWORK_ERROR match neither branch and never navigate from here.
        if (sessionState is SessionState.AUTHENTICATED) {
            delay(500)
            onNavigateNext("home")
        } else if (sessionState is SessionState.UNAUTHENTICATED) {
            // isIntroVideoCompleted, like isDeepLinkPending, is the value captured when the effect
            // launched, not one re-read after this 600 ms pause.
            delay(600)
            // isDeepLinkPending is read when the effect starts and is not a key, so a change to it
            // alone neither restarts the effect nor changes the route already chosen. An intro
            // already watched is skipped.
            if (!isDeepLinkPending && !isIntroVideoCompleted) {
                onNavigateNext("intro")
            } else {
                // Reached when a deep link is pending, the intro was completed, or both. For
                // example, isDeepLinkPending = true with isIntroVideoCompleted = false still
                // routes to "welcome".
                onNavigateNext("welcome")
            }
        }
    }

    // The gradient runs top to bottom through three stops, with the theme's dark background at
    // both ends and a fixed color in the middle.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(splashDarkBackground, Color(0xFF0F141F), splashDarkBackground)
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // The column spans the full width minus 32 dp on each side. That width also bounds the
        // error card and its buttons, which fill it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Pulsing rounded frame around the logo
            Box(
                modifier = Modifier
                    .size(130.dp)
                    .scale(scale)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White.copy(alpha = 0.95f))
                    .padding(8.dp),
                contentAlignment = Alignment.Center
            ) {
                // The frame above stays 130 dp in layout because scale only changes drawing, so
                // the text below does not shift while it pulses; at 1.02 it draws about 132.6 dp
                // wide. Clip comes before background so the white fill takes the rounded corners.
                // The image fills what the 8 dp padding leaves, 114 dp square before scaling.
                Image(
                    painter = painterResource(id = R.drawable.printbee_logo),
                    contentDescription = "PrintBee Official Logo",
                    modifier = Modifier.fillMaxSize()
                )
            }

            Spacer(modifier = Modifier.height(28.dp))

            // Two styled spans in one Text keep the name on a single line with both parts bold,
            // the second part in the accent color also used by the error card.
            Text(
                text = buildAnnotatedString {
                    withStyle(style = SpanStyle(color = Color.White, fontWeight = FontWeight.Bold)) {
                        append("Print-")
                    }
                    withStyle(style = SpanStyle(color = Color(0xFFF5A623), fontWeight = FontWeight.Bold)) {
                        append("Bee")
                    }
                },
                fontSize = 32.sp,
                letterSpacing = 0.5.sp,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = "Smart Printing. Better Solutions.",
                color = splashTextMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.2.sp,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(36.dp))

            // Status area for the current session state
            when (val s = sessionState) {
                is SessionState.CHECKING -> {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // The tag lets UI tests find the spinner of the CHECKING state. The
                        // spinner in the fallback branch has no tag, so tests can tell the two
                        // apart.
                        CircularProgressIndicator(
                            modifier = Modifier
                                .size(34.dp)
                                .testTag("splash_loading_indicator"),
                            color = splashSpinnerCyan,
                            strokeWidth = 3.dp
                        )
                        Spacer(modifier = Modifier.height(14.dp))
                        Text(
                            text = "Verifying secure session...",
                            color = splashTextMuted.copy(alpha = 0.85f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Normal,
                            letterSpacing = 0.3.sp
                        )
                    }
                }

                is SessionState.NETWORK_ERROR -> {
                    // The border is drawn by a modifier using the same 16 dp shape as the card, so
                    // its outline follows the rounded corners. Here s is smart-cast to
                    // NETWORK_ERROR, which is what makes message and cachedUser readable below.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, Color(0xFFF5A623).copy(alpha = 0.4f), RoundedCornerShape(16.dp))
                            .testTag("network_error_card"),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E2433).copy(alpha = 0.95f))
                    ) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top
                        ) {
                            Icon(
                                imageVector = Icons.Default.CloudOff,
                                contentDescription = "Connection Error",
                                modifier = Modifier.size(32.dp),
                                tint = Color(0xFFF5A623)
                            )
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(
                                text = "Unable to Connect",
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            // ifBlank covers both an empty message and one made only of
                            // whitespace, showing the generic hint instead.
                            Text(
                                text = s.message.ifBlank { "Check your internet connection and try again." },
                                color = splashTextMuted,
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center,
                                lineHeight = 16.sp
                            )
                            Spacer(modifier = Modifier.height(16.dp))

                            // Pressing the button only calls the caller's callback. This screen
                            // changes nothing itself until a new sessionState arrives. The
                            // explicit color on the label Text takes precedence over the button's
                            // contentColor for that text.
                            Button(
                                onClick = onRetryConnection,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(42.dp)
                                    .testTag("retry_connection_button"),
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = splashSpinnerCyan,
                                    contentColor = Color(0xFF0F141F)
                                )
                            ) {
                                Text(
                                    "Retry Connection",
                                    color = splashDarkBackground,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }

                            // The offline button appears only when the error carries a cached user
                            // and the caller passed a callback; if either is missing, it is
                            // hidden. The null check on cachedUser is also what lets its name be
                            // read below without a safe call.
                            if (s.cachedUser != null && onContinueOffline != null) {
                                Spacer(modifier = Modifier.height(8.dp))
                                OutlinedButton(
                                    onClick = onContinueOffline,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(40.dp)
                                        .testTag("continue_offline_button"),
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.outlinedButtonColors(
                                        contentColor = Color.White
                                    )
                                ) {
                                    Text(
                                        text = "Continue Offline (${s.cachedUser.name})",
                                        fontSize = 12.sp
                                    )
                                }
                            }

                            Spacer(modifier = Modifier.height(8.dp))
                            // This button goes straight to the same "welcome" route the
                            // unauthenticated path can choose, without the effect's delay. It is
                            // shown in every error card, whether or not a cached user exists.
                            TextButton(
                                onClick = { onNavigateNext("welcome") },
                                modifier = Modifier
                                    .height(36.dp)
                                    .testTag("login_again_button")
                            ) {
                                Text(
                                    text = "Log in again",
                                    color = splashTextMuted,
                                    fontSize = 13.sp,
                                    textDecoration = TextDecoration.Underline
                                )
                            }
                        }
                    }
                }

                else -> {
                    // Remaining states show a plain spinner
                    CircularProgressIndicator(
                        modifier = Modifier.size(34.dp),
                        color = splashSpinnerCyan,
                        strokeWidth = 3.dp
                    )
                }
            }
        }

        // The footer is aligned to the bottom of the outer Box rather than placed in the Column.
        // It therefore stays 36 dp above the bottom edge however tall the centered content grows,
        // and it can overlap that content on very short screens.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 36.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = "Powered by Example Softworks",
                color = splashTextMuted.copy(alpha = 0.7f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.5.sp
            )
        }
    }
}
