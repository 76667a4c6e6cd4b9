/*
 * Builds a stateless print-configuration form in Jetpack Compose. The caller passes in every
 * setting and the price, and each tap is only reported back through a callback. A scrollable
 * column shows, in order: the chosen document, three rows of option cards (mode, paper, sides), a
 * copy counter, a price card and a continue button. Each option card's highlight comes from
 * comparing its enum constant with the current parameter, so the highlight moves only after the
 * caller passes a new value. The price card's colours and text, and whether the continue button is
 * enabled, all depend on whether priceSummary is null.
 */
package com.example.ui.screens.print

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.PaperSize
import com.example.data.model.PriceCalculationResponse
import com.example.data.model.PrintMode
import com.example.data.model.Sides
import com.example.ui.theme.printBeePrimary
import com.example.ui.theme.printBeePrimaryDark
import com.example.ui.theme.printBeePrimaryLight
import com.example.ui.theme.statusSuccessDark
import com.example.ui.theme.surfaceBackground
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.viewmodel.UploadedDocument

/**
 * Holds no state of its own, apart from the scroll position. For example, tapping "Color" calls
 * onUpdateMode(PrintMode.COLOR), but that card stays unhighlighted until the caller recomposes
 * this screen with printMode = COLOR. The price is also never computed here, so the caller must
 * supply a new priceSummary whenever the options change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrintOptionsScreen(
    currentDoc: UploadedDocument?,
    printMode: PrintMode,
    paperSize: PaperSize,
    sides: Sides,
    copies: Int,
    priceSummary: PriceCalculationResponse?,
    onUpdateMode: (PrintMode) -> Unit,
    onUpdatePaper: (PaperSize) -> Unit,
    onUpdateSides: (Sides) -> Unit,
    onUpdateCopies: (Int) -> Unit,
    onProceedToReview: () -> Unit,
    onBack: () -> Unit
) {
    // Remembering the scroll state keeps the scroll offset across the recompositions that every
    // option change causes, so the view does not jump back to the top.
    val scrollState = rememberScrollState()

    // In the content Column, the Scaffold's inner padding comes before verticalScroll, so content
    // starts below the top bar. The 20dp padding comes after it, so that margin scrolls along with
    // the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Print Configuration", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Back only invokes the caller's callback; nothing here discards or saves
                        // the current selections.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Go Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = surfaceWhite
                )
            )
        },
        containerColor = surfaceWhite
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(scrollState)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // 1. Selected File Identification
            currentDoc?.let {
                // When currentDoc is null this whole block is skipped and the rest of the form
                // still renders. The border reuses the outlined-card border and replaces only its
                // brush, so its width stays the library default while the colour becomes
                // surfaceBorder.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = surfaceBackground,
                    border = CardDefaults.outlinedCardBorder(enabled = false).copy(
                        brush = androidx.compose.ui.graphics.SolidColor(surfaceBorder)
                    )
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.Description, contentDescription = null, tint = printBeePrimary)
                        Spacer(Modifier.width(10.dp))
                        // weight(1f) gives the text column all the width left after the icon and
                        // spacer. Without it a long name could push the layout wider than the row.
                        Column(modifier = Modifier.weight(1f)) {
                            // maxLines = 1 keeps long file names to one line; the default overflow
                            // clips the rest rather than wrapping.
                            Text(it.name, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 1)
                            // estimatedPages is shown as given, with no singular form.
                            Text(text = "${it.estimatedPages} pages", color = textSecondary, fontSize = 12.sp)
                        }
                    }
                }
            }

            // 2. Select Print Mode
            Column {
                Text("Print Color Mode", fontWeight = FontWeight.Bold, fontSize = 15.sp, color = textPrimary)
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both cards take weight(1f), so each gets half the row width minus the 12dp
                    // gap. If printMode equals neither constant, neither card is highlighted.
                    OptionSelectCard(
                        title = "Black & White",
                        subtitle = "Standard Monochrome",
                        isSelected = (printMode == PrintMode.BW),
                        modifier = Modifier.weight(1f),
                        onClick = { onUpdateMode(PrintMode.BW) }
                    )
                    // The selection test is equality with the current printMode, so re-tapping the
                    // selected card still calls onUpdateMode with the same value.
                    OptionSelectCard(
                        title = "Color",
                        subtitle = "Full Color Printing",
                        isSelected = (printMode == PrintMode.COLOR),
                        modifier = Modifier.weight(1f),
                        onClick = { onUpdateMode(PrintMode.COLOR) }
                    )
                }
            }

            // 3. Select Paper Size
            Column {
                Text("Paper Size", fontWeight = FontWeight.Bold, fontSize = 15.sp, color = textPrimary)
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Three cards split the row equally with 10dp gaps. Top alignment keeps them
                    // aligned at the top if one subtitle wraps and that card grows taller.
                    OptionSelectCard(
                        title = "A4",
                        subtitle = "Standard",
                        isSelected = (paperSize == PaperSize.A4),
                        modifier = Modifier.weight(1f),
                        onClick = { onUpdatePaper(PaperSize.A4) }
                    )
                    OptionSelectCard(
                        title = "A3",
                        subtitle = "Poster / Large",
                        isSelected = (paperSize == PaperSize.A3),
                        modifier = Modifier.weight(1f),
                        onClick = { onUpdatePaper(PaperSize.A3) }
                    )
                    OptionSelectCard(
                        title = "Legal",
                        subtitle = "Document",
                        isSelected = (paperSize == PaperSize.LEGAL),
                        modifier = Modifier.weight(1f),
                        onClick = { onUpdatePaper(PaperSize.LEGAL) }
                    )
                }
            }

            // 4. Select Print Sides
            Column {
                Text("Print Sides", fontWeight = FontWeight.Bold, fontSize = 15.sp, color = textPrimary)
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Same equal-width pattern as the mode row, keyed on the sides parameter.
                    OptionSelectCard(
                        title = "Single Sided",
                        subtitle = "1 page per sheet",
                        isSelected = (sides == Sides.SINGLE),
                        modifier = Modifier.weight(1f),
                        onClick = { onUpdateSides(Sides.SINGLE) }
                    )
                    // The subtitle is a fixed label; no saving is calculated here, and any price
                    // effect of DOUBLE shows up only through priceSummary.
                    OptionSelectCard(
                        title = "Double Sided",
                        subtitle = "15% paper savings",
                        isSelected = (sides == Sides.DOUBLE),
                        modifier = Modifier.weight(1f),
                        onClick = { onUpdateSides(Sides.DOUBLE) }
                    )
                }
            }

            // 5. Quantity Changer
            Column {
                Text("Number of Copies", fontWeight = FontWeight.Bold, fontSize = 15.sp, color = textPrimary)
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(surfaceBackground)
                        .border(1.dp, surfaceBorder, RoundedCornerShape(14.dp))
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Picks the singular label only at exactly one: 1 gives "1 Copy", 2 gives "2
                    // Copies", and 0, if the caller ever passes it, gives "0 Copies".
                    Text(
                        text = "$copies ${if (copies == 1) "Copy" else "Copies"}",
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 15.sp,
                        color = textPrimary
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A tap at one copy is ignored, so this button never takes the count below
                        // 1. The add button passes copies + 1 with no upper limit here, so any cap
                        // has to come from onUpdateCopies.
                        IconButton(
                            onClick = { if (copies > 1) onUpdateCopies(copies - 1) },
                            modifier = Modifier.size(36.dp)
                        ) {
                            Icon(Icons.Default.Remove, contentDescription = "Remove copy", tint = printBeePrimary)
                        }
                        // Shows the same copies value as the label on the left, between the two
                        // step buttons.
                        Text(
                            text = "$copies",
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                        // Calls back with copies + 1 computed from the value passed in. Two fast
                        // taps before a recomposition can therefore both send the same number,
                        // such as 3 from copies = 2.
                        IconButton(
                            onClick = { onUpdateCopies(copies + 1) },
                            modifier = Modifier.size(36.dp)
                        ) {
                            Icon(Icons.Default.Add, contentDescription = "Add copy", tint = printBeePrimary)
                        }
                    }
                }
            }

            // 6. Automatic Price Change Summary
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("print_price_summary_card"),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (priceSummary != null) Color(0xFFF0FDF4) else Color(0xFFFEF2F2)
                ),
                border = CardDefaults.outlinedCardBorder(enabled = false).copy(
                    brush = androidx.compose.ui.graphics.SolidColor(
                        if (priceSummary != null) Color(0xFFBBF7D0) else Color(0xFFFCA5A5)
                    )
                )
            ) {
                // The card's container and border colours switch together with priceSummary: green
                // shades when a price exists, red shades when it is null.
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label switches with the same null check, so "Total Price" appears
                        // only when a price exists to show beside it.
                        Text(
                            if (priceSummary != null) "Total Price" else "Status",
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 15.sp,
                            color = if (priceSummary != null) Color(0xFF166534) else Color(0xFF991B1B)
                        )
                        // priceSummary is a val parameter, so after the null check Kotlin
                        // smart-casts it and the non-null branch can read totalAmount directly.
                        // String.format with "%.2f" rounds to two decimals in the default locale;
                        // for example, 12.5 becomes "₹12.50".
                        Text(
                            text = if (priceSummary != null)
                                "₹${String.format("%.2f", priceSummary.totalAmount)}"
                            else "Unavailable",
                            fontWeight = FontWeight.Bold,
                            fontSize = 22.sp,
                            color = if (priceSummary != null) statusSuccessDark else Color(0xFFDC2626)
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // Same two-decimal formatting for the rate; for example, pricePerPage 1.5
                    // gives "Rate: ₹1.50/pg". When the price is null the line switches to an
                    // explanation with medium weight.
                    Text(
                        text = if (priceSummary != null)
                            "Rate: ₹${String.format("%.2f", priceSummary.pricePerPage)}/pg"
                        else "This printing option is currently unavailable",
                        fontSize = 12.sp,
                        color = if (priceSummary != null)
                            Color(0xFF166534).copy(alpha = 0.8f)
                        else Color(0xFFB91C1C),
                        fontWeight = if (priceSummary == null) FontWeight.Medium else FontWeight.Normal
                    )
                }
            }

            // 7. Primary Navigation Action Button
            val canContinue = priceSummary != null && priceSummary.totalAmount > 0
            // canContinue needs both a non-null summary and a totalAmount above zero. So a summary
            // with totalAmount 0.0 shows "₹0.00" on the green card, but the button stays disabled
            // and onProceedToReview cannot be triggered.
            Button(
                onClick = onProceedToReview,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .testTag("print_continue_to_review"),
                enabled = canContinue,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = printBeePrimary
                )
            ) {
                // The text colour is set explicitly to white, so it stays white even when the
                // button is disabled. The arrow icon has no tint, so it follows the button's own
                // content colour.
                Text("Continue to Review", fontWeight = FontWeight.SemiBold, fontSize = 15.sp, color = Color.White)
                Spacer(Modifier.width(8.dp))
                Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.size(18.dp))
            }
        }
    }
}

/**
 * Renders one selectable choice; it has no state of its own and calls onClick every time it is
 * tapped, whether or not it is already selected. Modifier order matters here. clip comes first, so
 * the background and the click ripple stay inside the rounded shape. clickable comes before
 * padding, so the whole card, including its 14dp inner margin, is the touch target. The caller's
 * modifier, such as weight, is applied before all of these.
 */
@Composable
fun OptionSelectCard(
    title: String,
    subtitle: String,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (isSelected) printBeePrimaryLight else surfaceBackground)
            .border(
                width = if (isSelected) 2.dp else 1.dp,
                color = if (isSelected) printBeePrimary else surfaceBorder,
                shape = RoundedCornerShape(14.dp)
            )
            .clickable(onClick = onClick)
            .padding(14.dp)
    ) {
        Column {
            // Both weight and colour change with selection, so a selected title stands out even
            // without the border.
            Text(
                text = title,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                fontSize = 14.sp,
                color = if (isSelected) printBeePrimaryDark else textPrimary
            )
            Spacer(Modifier.height(2.dp))
            // The subtitle colour also follows selection: the primary colour when selected,
            // textSecondary otherwise.
            Text(
                text = subtitle,
                fontSize = 12.sp,
                color = if (isSelected) printBeePrimary else textSecondary
            )
        }
    }
}
