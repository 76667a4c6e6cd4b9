package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: splash, then intro or welcome for a new user, home for a saved valid session. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun newUserSeesSplashThenIntroThenWelcome() {
        AppTestSupport.launch()
        compose.waitForText("Smart Printing. Better Solutions.")
        compose.waitForText("Skip Intro")
        compose.onNodeWithText("Skip Intro").performClick()
        compose.waitForText("Create Account")
    }

    @Test
    fun savedValidSessionGoesToHome() {
        val account = AppTestSupport.register(signedIn = true)
        AppTestSupport.launch()
        compose.waitForText("Hello, ${account.name}", substring = true)
    }
}
