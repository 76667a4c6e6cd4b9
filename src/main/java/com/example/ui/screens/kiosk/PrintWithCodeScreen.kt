package com.example.ui.screens.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.PrintJob
import com.example.ui.theme.printBeePrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.surfaceBackground
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * The user types the 8-digit print code of a paid job, or picks one of their jobs that is ready to
 * print. The server checks the code; its refusal comes back as [errorMessage].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrintWithCodeScreen(
    printJobs: List<PrintJob>,
    isSubmitting: Boolean,
    errorMessage: String?,
    onSubmitCode: (String) -> Unit,
    onJobSelect: (PrintJob) -> Unit,
    onBackClick: () -> Unit
) {
    var code by remember { mutableStateOf("") }
    val readyJobs = printJobs.filter { it.isReadyToPrint }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Print with Code", fontWeight = FontWeight.Bold, fontSize = 18.sp) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceWhite)
            )
        },
        containerColor = surfaceBackground
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 20.dp),
            contentPadding = PaddingValues(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                OutlinedTextField(
                    value = code,
                    // Only digits are kept, at most eight of them.
                    onValueChange = { code = it.filter(Char::isDigit).take(8) },
                    label = { Text("8-digit Print Code") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth().testTag("print_code_input")
                )
            }
            if (errorMessage != null) {
                item { Text(errorMessage, color = statusError, fontSize = 13.sp) }
            }
            item {
                Button(
                    onClick = { onSubmitCode(code) },
                    enabled = code.length == 8 && !isSubmitting,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = printBeePrimary)
                ) {
                    if (isSubmitting) CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp)
                    else Text("Submit Code", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                }
            }
            item {
                Text(
                    if (readyJobs.isEmpty()) "No paid jobs are waiting to print." else "Or pick a paid job",
                    color = textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
            items(readyJobs) { job ->
                Card(
                    onClick = { if (!isSubmitting) onJobSelect(job) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = surfaceWhite),
                    border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(surfaceBorder))
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Text(job.displayFileName, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "${job.effectivePages} page(s) • ${job.displayMode} • Code ${job.printCode}",
                            color = textSecondary,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
}
