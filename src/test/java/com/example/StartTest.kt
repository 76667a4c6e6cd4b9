package com.example

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.data.session.PersistentCookieJar
import com.example.data.session.SessionManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: splash, then intro or welcome for a new user, home for a saved valid session. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun newUserSeesSplashThenIntroThenWelcome() {
        AppTestSupport.launch().use {
            compose.waitForText("Smart Printing. Better Solutions.")
            compose.waitForText("Skip Intro")
            compose.onNodeWithText("Skip Intro").performClick()
            compose.waitForText("Create Account")
        }
        // The next start skips the intro already seen.
        AppTestSupport.launch()
        compose.waitForText("Create Account")
        assertTrue(compose.onAllNodesWithText("Skip Intro").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun savedValidSessionGoesToHome() {
        val account = AppTestSupport.register(signedIn = true)
        AppTestSupport.launch()
        compose.waitForText("Hello, ${account.name}", substring = true)
    }

    @Test
    fun savedSessionTheServerNoLongerAcceptsGoesBackToSignIn() {
        AppTestSupport.register(signedIn = true)
        // The stand-in ends the session (as an expiry would); the app still holds its cookie.
        val cookie = PersistentCookieJar(context).getAuthCookie()!!
        OkHttpClient().newCall(
            Request.Builder().url(TestServer.stub.baseUrl + "auth/logout.php")
                .header("Cookie", "printbee_auth=$cookie").post(ByteArray(0).toRequestBody()).build()
        ).execute().close()

        AppTestSupport.launch()
        compose.waitForText("Skip Intro")
        compose.onNodeWithText("Skip Intro").performClick()
        compose.waitForText("Log In")
        assertTrue(compose.onAllNodesWithText("Hello,", substring = true).fetchSemanticsNodes().isEmpty())
        assertFalse(SessionManager(context).hasSavedUser())
    }

    @Test
    fun serverOfflineKeepsTheCachedUserWithARetry() {
        val account = AppTestSupport.register(signedIn = true)
        // Offline: connections drop, for the app's session checks and for the sign-up's own
        // background refreshes that may still be under way.
        repeat(20) { TestServer.answerNext(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)) }
        AppTestSupport.launch()
        compose.waitForText("Unable to Connect")
        compose.onNodeWithText("Continue Offline (${account.name})").assertExists()
        assertTrue(SessionManager(context).hasSavedUser())

        // Back online: probes take the drops still queued, then the retry reaches the server.
        val probe = Request.Builder().url(TestServer.baseUrl + "wallet-offers.php").build()
        repeat(40) { runCatching { OkHttpClient().newCall(probe).execute().close() } }
        compose.onNodeWithText("Retry Connection").performClick()
        compose.waitForText("Hello, ${account.name}", substring = true)
    }
}
