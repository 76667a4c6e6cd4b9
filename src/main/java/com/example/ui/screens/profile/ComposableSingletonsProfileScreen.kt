/*
 * Holds fixed composable content lambdas for the profile screen as fields of one singleton object,
 * so each lambda is created once and the same instance is handed to every slot that uses it. None
 * of them takes parameters or reads outside state, so all text, icons, colours and sizes are fixed
 * here, and a change shows up in every caller at once. Receiver types mark where each fits: plain
 * lambdas fill title or text slots, RowScope ones fill button-style slots, and ColumnScope ones
 * fill card bodies. One lambda reuses another: the kiosk card embeds the badge field.
 */
package com.example.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.PrintBeeGoldDark
import com.example.ui.theme.PrintBeePrimary
import com.example.ui.theme.PrintBeePrimaryLight
import com.example.ui.theme.StatusError
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/** Shared, capture-free content lambdas used by the profile screen. */
object ComposableSingletonsProfileScreen {
  /**
   * Top bar title with a fixed 18sp bold style, so it does not inherit the bar's default title
   * size.
   */
  internal val title: @Composable () -> Unit = {
    Text("Profile & Settings", fontSize = 18.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * The "Back" description is the only accessibility label for the navigation button, so removing
   * it leaves that button unnamed.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TextPrimary)
  }

  /**
   * ColumnScope only matches the card's content slot; the body is a single padded Row.
   */
  internal val studentBonusBannerContent: @Composable ColumnScope.() -> Unit = {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
      // Decorative icons pass a null description so screen readers skip them and read the adjacent
      // text instead.
      Icon(Icons.Default.School, contentDescription = null, tint = PrintBeeGoldDark)
      Spacer(Modifier.width(12.dp))
      // The weighted column takes whatever width the fixed items leave, which pins the arrow to
      // the end; e.g. a 360dp row minus 32dp padding leaves 328dp, and the 24dp icon, 12dp spacer
      // and 24dp arrow leave 268dp for the text.
      Column(Modifier.weight(1.0f)) {
        Text("Activate Student Bonus", color = Color(0xFF92400E), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text("Claim \u20b910 print bonus with ABC/XYZ email", color = Color(0xFFB45309), fontSize = 12.sp)
      }
      Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, tint = Color(0xFFB45309))
    }
  }

  /**
   * The icon is shrunk to 18dp and spaced 8dp from the label so it sits in line with 15sp text.
   */
  internal val logoutButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Log Out", fontSize = 15.sp, fontWeight = FontWeight.Bold)
  }

  internal val themeDoneButtonText: @Composable RowScope.() -> Unit = {
    Text("Done", color = PrintBeePrimary, fontWeight = FontWeight.Bold)
  }

  /**
   * A Row puts the lock icon beside the heading, since the dialog title slot takes one composable.
   */
  internal val appLockDialogTitle: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(Icons.Default.Lock, contentDescription = null, tint = PrintBeePrimary)
      Spacer(Modifier.width(10.dp))
      Text("App Lock Security", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
  }

  /**
   * The error colour marks the confirming action as destructive, unlike the cancel label below.
   */
  internal val logoutConfirmButtonText: @Composable RowScope.() -> Unit = {
    Text("Log Out", color = StatusError, fontWeight = FontWeight.Bold)
  }

  internal val logoutCancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = TextSecondary)
  }

  /**
   * No style arguments, so the text takes whatever style the hosting dialog provides.
   */
  internal val logoutDialogTitle: @Composable () -> Unit = {
    Text("Log Out from PrintBee?")
  }

  internal val logoutDialogText: @Composable () -> Unit = {
    Text("You will need to sign in again to manage your prints and wallet.")
  }

  internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text("Close", color = PrintBeePrimary, fontWeight = FontWeight.Bold)
  }

  internal val themeDialogTitle: @Composable () -> Unit = {
    Text("Appearance & Theme", fontWeight = FontWeight.Bold)
  }

  /**
   * The padding sits on the Text itself, so the enclosing Surface's tint extends 10dp and 4dp
   * around the label.
   */
  internal val installationInProgressBadge: @Composable () -> Unit = {
    Text(
      "INSTALLATION IN PROGRESS",
      modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
      color = Color(0xFFB45309),
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * The campus name and address are fixed strings; they do not come from any data source.
   */
  internal val kioskLocationCardContent: @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(18.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.School, contentDescription = null, tint = PrintBeePrimary)
        Spacer(Modifier.width(10.dp))
        Text("ABC AIML Campus", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
      }
      Spacer(Modifier.height(6.dp))
      Text("Sector 1, Example City", color = TextSecondary, fontSize = 13.sp)
      Spacer(Modifier.height(12.dp))
      // The content lambda is read when the card runs, after the object has initialised every
      // field. The 8dp rounded shape clips the badge's tinted background.
      Surface(
        shape = RoundedCornerShape(8.dp),
        color = Color(0xFFFEF3C7),
        content = installationInProgressBadge
      )
    }
  }

  /**
   * White text assumes a filled button behind it; on a plain background it would be unreadable.
   */
  internal val gotItButtonText: @Composable RowScope.() -> Unit = {
    Text("Got It", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * This card and the two support cards after it share one layout: a 42dp circle holding a 22dp
   * icon, a weighted text column and an 18dp arrow. Changing one without the others makes the list
   * look uneven.
   */
  internal val emailSupportCardContent: @Composable ColumnScope.() -> Unit = {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
      // Clip comes before background so the fill is drawn inside the circle; reversed, the square
      // box would be filled.
      Box(
        Modifier.size(42.dp).clip(CircleShape).background(PrintBeePrimaryLight),
        contentAlignment = Alignment.Center
      ) {
        Icon(Icons.Default.Email, contentDescription = null, modifier = Modifier.size(22.dp), tint = PrintBeePrimary)
      }
      Spacer(Modifier.width(14.dp))
      Column(Modifier.weight(1.0f)) {
        Text("Email Support", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("support@company.example", color = TextSecondary, fontSize = 12.sp)
      }
      Icon(
        Icons.AutoMirrored.Filled.ArrowForward,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = TextMuted
      )
    }
  }

  /**
   * Circle and icon colours are inline values rather than theme colours, so theme changes do not
   * reach this card.
   */
  internal val whatsAppSupportCardContent: @Composable ColumnScope.() -> Unit = {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
      Box(
        Modifier.size(42.dp).clip(CircleShape).background(Color(0xFFDCFCE7)),
        contentAlignment = Alignment.Center
      ) {
        Icon(
          Icons.Default.QuestionAnswer,
          contentDescription = null,
          modifier = Modifier.size(22.dp),
          tint = Color(0xFF16A34A)
        )
      }
      Spacer(Modifier.width(14.dp))
      Column(Modifier.weight(1.0f)) {
        Text("WhatsApp Support", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("Chat with Example Co (+91 00000 00000)", color = TextSecondary, fontSize = 12.sp)
      }
      Icon(
        Icons.AutoMirrored.Filled.ArrowForward,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = TextMuted
      )
    }
  }

  internal val callSupportCardContent: @Composable ColumnScope.() -> Unit = {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
      Box(
        Modifier.size(42.dp).clip(CircleShape).background(PrintBeePrimaryLight),
        contentAlignment = Alignment.Center
      ) {
        Icon(Icons.Default.Phone, contentDescription = null, modifier = Modifier.size(22.dp), tint = PrintBeePrimary)
      }
      Spacer(Modifier.width(14.dp))
      Column(Modifier.weight(1.0f)) {
        Text("Call Support", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("+91 00000 00000", color = TextSecondary, fontSize = 12.sp)
      }
      Icon(
        Icons.AutoMirrored.Filled.ArrowForward,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = TextMuted
      )
    }
  }

  /**
   * Sized 14sp and semibold, unlike the other dialog button labels, which leave the size unset.
   */
  internal val themeCancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
  }
}
