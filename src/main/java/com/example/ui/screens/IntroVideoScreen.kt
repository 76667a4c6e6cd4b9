package com.example.ui.screens

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.R
import com.example.ui.theme.SplashDarkBackground
import com.example.ui.theme.SplashSpinnerCyan

/**
 * Plays the intro once. The end of the video, a file that cannot be played, or the skip button
 * all go on through onFinished.
 */
@Composable
fun IntroVideoScreen(onFinished: () -> Unit) {
    // The VideoView's listeners are set once, so they read the latest callback through this.
    val finish by rememberUpdatedState(onFinished)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SplashDarkBackground)
    ) {
        AndroidView(
            factory = { context ->
                VideoView(context).apply {
                    setVideoURI(Uri.parse("android.resource://${context.packageName}/${R.raw.printbee_intro}"))
                    setOnCompletionListener { finish() }
                    // Returning true stops the system's "Can't play this video" dialog.
                    setOnErrorListener { _, _, _ ->
                        finish()
                        true
                    }
                    start()
                }
            },
            onRelease = { it.stopPlayback() },
            modifier = Modifier
                .fillMaxSize()
                .testTag("intro_video")
        )

        Button(
            onClick = { finish() },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 40.dp)
                .testTag("intro_skip_button"),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = SplashSpinnerCyan, contentColor = SplashDarkBackground)
        ) {
            Text("Skip Intro", fontWeight = FontWeight.Bold)
        }
    }
}
