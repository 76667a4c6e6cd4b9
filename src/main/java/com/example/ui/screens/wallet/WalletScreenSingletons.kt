/*
 * Holds fixed pieces of the wallet screen's Compose UI as composable lambda values in one object,
 * so each lambda is built once and the same instance can be handed to any slot that takes it. The
 * receiver type of each value matches the slot it fits: plain lambdas for the title, icons and
 * status labels, RowScope for button contents, ColumnScope for card bodies and LazyItemScope for
 * lazy list items. None takes parameters or reads state, so each draws the same output every time.
 * Colors come from theme constants or fixed ARGB literals.
 */
package com.example.ui.screens.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.printBeePrimary
import com.example.ui.theme.statusSuccessDark
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Object properties are set up once, when the object is first accessed, and are shared across
 * every use.
 */
internal object WalletScreenSingletons {

    internal val walletTitle: @Composable () -> Unit = { Text("PrintBee Wallet", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
    internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary) }
    internal val refreshIcon: @Composable () -> Unit = { Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = printBeePrimary) }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
     * directly as a button body.
     */
    internal val retryButtonText: @Composable RowScope.() -> Unit = { Text("Retry", color = Color(0xFFDC2626), fontWeight = FontWeight.Bold) }

    /**
     * The three status labels share padding, font size and weight, and differ only in text and
     * color. This lets them be swapped in the same badge spot without changing its size rules.
     */
    internal val offlineLabel: @Composable () -> Unit = { Text("OFFLINE / STALE", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = Color(0xFFB45309), fontSize = 11.sp, fontWeight = FontWeight.Bold) }
    internal val verifiedLabel: @Composable () -> Unit = { Text("VERIFIED", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = statusSuccessDark, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
    internal val syncFailedLabel: @Composable () -> Unit = { Text("SYNC FAILED", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = Color(0xFFB91C1C), fontSize = 11.sp, fontWeight = FontWeight.Bold) }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services announce
     * only the "Recharge" text.
     */
    internal val rechargeButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Recharge", fontSize = 15.sp, fontWeight = FontWeight.Bold) }
    /**
     * This lambda has no receiver scope and fills all the space its parent gives it. Its icon and
     * text are centered within those bounds, however large the parent is.
     */
    internal val bonusClaimedRow: @Composable () -> Unit = { Row(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFF059669)); Spacer(Modifier.width(6.dp)); Text("Bonus Claimed", color = Color(0xFF065F46), fontSize = 13.sp, fontWeight = FontWeight.Bold) } }
    internal val studentBonusButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.School, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Student Bonus", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
    /**
     * The inner Column is given weight(1f) inside the Row. After the gift icon, the spacer and the
     * arrow are measured, it takes the width that is left, so long text wraps and the arrow stays
     * at the end.
     */
    internal val studentBonusCardContent: @Composable ColumnScope.() -> Unit = { Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.CardGiftcard, contentDescription = null, modifier = Modifier.size(28.dp), tint = Color(0xFFB45309)); Spacer(Modifier.width(12.dp)); Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text("Are you an IEM / UEM student?", color = Color(0xFF92400E), fontSize = 14.sp, fontWeight = FontWeight.Bold); Text(text = "Verify your college email & get ₹10 free print bonus", color = Color(0xFFB45309), fontSize = 12.sp) }; Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFFB45309)) } }

    internal val viewAllButtonText: @Composable RowScope.() -> Unit = { Text("View All", color = printBeePrimary, fontWeight = FontWeight.Bold) }
    /**
     * The card's border copies the default outlined border, keeping its width, and swaps the brush
     * for the surfaceBorder color. The card body is emptyStateCardContent, which is declared on
     * the next line. This works because the property is read inside the lambda when it composes,
     * not when the object is set up. By then every property has been assigned.
     */
    internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = { Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = surfaceWhite), border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(surfaceBorder)), content = emptyStateCardContent) }
    internal val emptyStateCardContent: @Composable ColumnScope.() -> Unit = { Column(modifier = Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) { Text("No transactions yet", color = textSecondary, fontSize = 14.sp) } }
    /**
     * Adds a fixed 16dp gap as a lazy list item of its own.
     */
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
}
