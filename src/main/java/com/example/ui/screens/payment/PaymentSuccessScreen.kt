/*
 * Shows a confirmation after payment with the paid amount. For a print order it also shows the
 * print code and a button to start printing. Whether a code counts is decided once at the top, and
 * that single decision drives both the code card and the Start Printing button, so they always
 * appear or vanish together. Back to Home is shown in every case.
 */
package com.example.ui.screens.payment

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.PrintBeePrimary
import com.example.ui.theme.StatusSuccess
import com.example.ui.theme.StatusSuccessLight
import com.example.ui.theme.SurfaceWhite
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * A wallet recharge arrives with the code "none": then there is no print code to show or start.
 */
@Composable
fun PaymentSuccessScreen(
    orderCode: String,
    amount: Double,
    onStartPrinting: () -> Unit,
    onBackHome: () -> Unit
) {
    // Blank codes are treated like the literal none. The match is case-sensitive, so None would
    // still count as a print code.
    val hasPrintCode = orderCode.isNotBlank() && orderCode != "none"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SurfaceWhite)
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With a null contentDescription, accessibility services skip the icon and read the
        // heading below instead.
        Icon(Icons.Default.CheckCircle, contentDescription = null, tint = StatusSuccess, modifier = Modifier.size(84.dp))
        Spacer(Modifier.height(18.dp))
        Text("Payment Successful", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
        Spacer(Modifier.height(6.dp))
        // Two decimals in the default locale: an amount of 250.0 reads ₹250.00 paid.
        Text("₹${String.format("%.2f", amount)} paid", fontSize = 16.sp, color = TextSecondary, modifier = Modifier.testTag("payment_success_amount"))

        Spacer(Modifier.height(24.dp))
        // The print code sits in a tinted, rounded card. The background is applied before the
        // padding, so the tint fills the padded area.
        if (hasPrintCode) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(StatusSuccessLight, RoundedCornerShape(16.dp))
                    .padding(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Your Print Code", fontSize = 13.sp, color = TextSecondary)
                // The code is drawn large with 3sp letter spacing, and tests find it by its tag.
                Text(
                    orderCode,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 3.sp,
                    color = TextPrimary,
                    modifier = Modifier.testTag("payment_success_code")
                )
                Text("Enter or scan it at any PrintBee kiosk.", fontSize = 12.sp, color = TextSecondary, textAlign = TextAlign.Center)
            }
        } else {
            // Any blank code lands here too, not only the literal none.
            Text("Your wallet has been recharged.", fontSize = 15.sp, color = TextSecondary)
        }

        Spacer(Modifier.height(28.dp))
        // Start Printing is offered only alongside a print code. The 10dp spacer after it goes
        // with it, so the layout without a code has no extra gap above Back to Home.
        if (hasPrintCode) {
            Button(
                onClick = onStartPrinting,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PrintBeePrimary)
            ) {
                Text("Start Printing", color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            }
            Spacer(Modifier.height(10.dp))
        }
        // When there is no print code, this is the only action on the screen.
        OutlinedButton(
            onClick = onBackHome,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(14.dp)
        ) {
            Text("Back to Home", color = PrintBeePrimary, fontWeight = FontWeight.SemiBold)
        }
    }
}
