/*
 * Keeps the upload screen's fixed UI pieces as composable lambdas stored once in an object, so the
 * screen passes the same instances each time as slot content for its title, navigation icon,
 * buttons and file edit action. The two RowScope lambdas are button content, which lays out its
 * children in a row, so the icon, spacer and text sit side by side. The TextPrimary getter is read
 * each time the back icon composes, so its tint follows the dark-palette flag.
 */
package com.example.ui.screens.upload

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.PrintBeePrimary
import com.example.ui.theme.TextPrimary

internal object ComposableSingletonsUploadScreen {
    val title: @Composable () -> Unit = {
        Text(
            "Upload Document",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The "Back" content description lets screen readers announce an icon that has no visible
     * label.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Back",
            tint = TextPrimary,
        )
    }

    /**
     * The icon passes a null description because the "Browse Files" text beside it already labels
     * the button, and the 8 dp spacer keeps the two apart.
     */
    val browseFilesButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.FolderOpen,
            null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            "Browse Files",
            fontWeight = FontWeight.SemiBold,
        )
    }

    val editFileIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Edit,
            "Edit file",
            tint = PrintBeePrimary,
        )
    }

    /**
     * The text colour is fixed to white instead of read from the theme, so it stays the same in
     * both palettes.
     */
    val continueButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Continue to Print Settings",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            null,
            modifier = Modifier.size(0.dp),
        )
    }
}
