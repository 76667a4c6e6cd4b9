/*
 * Lays out the entry screen as one centred column: logo, a two-colour wordmark, a tagline, then a
 * filled log-in button above an outlined create-account button. It keeps no state of its own. Each
 * button passes its tap straight to the lambda the caller supplies.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.PrintBeeGold
import com.example.ui.theme.PrintBeePrimary
import com.example.ui.theme.SurfaceWhite
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * The two ways in; both only report the choice, the caller navigates.
 */
@Composable
fun WelcomeScreen(
    onLogin: () -> Unit,
    onRegister: () -> Unit
) {
    // Arrangement.Center centres the whole stack vertically, while the fixed Spacers set every gap
    // between items. The column does not scroll, so the outer padding and the spacers together
    // decide how much height the content needs.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SurfaceWhite)
            .padding(horizontal = 28.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The image is sized to 120.dp first and then clipped, so the 20.dp corner rounding
        // applies to the displayed square.
        Image(
            painter = painterResource(id = R.drawable.printbee_logo),
            contentDescription = "PrintBee Official Logo",
            modifier = Modifier
                .size(120.dp)
                .clip(RoundedCornerShape(20.dp))
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = buildAnnotatedString {
                // The wordmark is a single Text with two styled spans, so "Print-" and "Bee" share
                // one line and the 32.sp size but differ in colour.
                withStyle(SpanStyle(color = TextPrimary, fontWeight = FontWeight.Bold)) { append("Print-") }
                withStyle(SpanStyle(color = PrintBeeGold, fontWeight = FontWeight.Bold)) { append("Bee") }
            },
            fontSize = 32.sp
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Upload, pay and print at any PrintBee kiosk.",
            color = TextSecondary,
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
        // This larger 48.dp gap separates the text block from the buttons, which sit 12.dp apart
        // from each other.
        Spacer(Modifier.height(48.dp))
        // The testTag strings are how UI tests find these buttons, so any test that looks them up
        // must change along with them.
        Button(
            onClick = onLogin,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .testTag("welcome_login_button"),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PrintBeePrimary)
        ) {
            // White is set on the Text itself, so it overrides the content colour the button would
            // otherwise give the label.
            Text("Log In", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(12.dp))
        // This button matches the log-in button's width, height and corner radius but is outlined
        // with a primary-coloured label, so the two differ only in emphasis.
        OutlinedButton(
            onClick = onRegister,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .testTag("welcome_register_button"),
            shape = RoundedCornerShape(14.dp)
        ) {
            Text("Create Account", color = PrintBeePrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
