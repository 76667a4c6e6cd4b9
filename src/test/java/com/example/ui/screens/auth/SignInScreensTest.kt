/*
 * Drives the sign-in screens through MainActivity with Compose test rules over Robolectric,
 * against the stub server. Each test launches the app and passes the intro to the welcome screen.
 * It then moves by visible text or test tags and reads OTPs from the stub's log. Local and server
 * refusals both appear as toasts, so the toast helper polls the latest toast while running the
 * main looper, where network results are delivered. Accounts are made with unique e-mails and
 * random mobile numbers, so tests don't collide on the shared stub.
 */
package com.example.ui.screens.auth

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.os.bundleOf
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.navigation.NavController
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.AppTestSupport
import com.example.MainActivity
import com.example.TestServer
import com.example.data.session.SessionManager
import com.example.ui.navigation.Screen
import com.example.waitForText
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The sign-in screens through MainActivity against the stand-in server: log in, register with the
 * codes from the server's log, send a reset link, verify an e-mail OTP. The app shows its errors
 * as toasts (MainActivity.HandleUiMessages), so a refusal is read there.
 */
@RunWith(RobolectricTestRunner::class)
class SignInScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val stub = TestServer.stub

    /**
     * Gives a ten-digit number starting with 9: 9 followed by a value from 100,000,000 to
     * 999,999,999.
     */
    private fun newMobile() = "9" + (100_000_000 + Random.nextInt(900_000_000))
    /**
     * Shifts each digit by one and wraps 9 to 0, so "1289" becomes "2390". The result always
     * differs from the real code.
     */
    private fun wrong(otp: String) = otp.map { if (it == '9') '0' else it + 1 }.joinToString("")

    /**
     * Launches the app, skips the intro and waits for the welcome screen.
     */
    private fun openWelcome() {
        AppTestSupport.launch()
        compose.waitForText("Skip Intro")
        compose.onNodeWithText("Skip Intro").performClick()
        compose.waitForText("Create Account")
    }

    private fun openLogin() {
        openWelcome()
        compose.onNodeWithTag("welcome_login_button").performClick()
        compose.waitForText("Welcome back")
    }

    private fun openRegister() {
        openWelcome()
        compose.onNodeWithTag("welcome_register_button").performClick()
        compose.waitForText("Step 1 of 4")
    }

    /**
     * Finds the editable field showing this label, scrolls to it, clears it and types, so it can
     * be called again to replace an earlier entry.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().apply { performTextClearance() }.performTextInput(text)

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Waits for a toast; the condition runs the main looper, where network results come back. */
    private fun toast(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        // Substring mode is for messages whose full text comes from the server.
        ShadowToast.getTextOfLatestToast()?.let { if (substring) it.contains(text) else it == text } == true
    }

    private fun details(name: String, mobile: String, email: String) {
        type("Full Name", name)
        type("Mobile Number", mobile)
        type("Email Address", email)
        click("Send Email OTP")
    }

    @Test
    fun logInRefusesAMissingPasswordAndAWrongOneThenOpensHome() {
        // The account exists on the stub but is not signed in, so the login screen has to do the
        // work.
        val account = AppTestSupport.register(signedIn = false)
        openLogin()

        type("Email or Mobile", account.mobile)
        click("Log In")
        // With no password typed, the form is refused locally.
        toast("Please enter your email/mobile and password")

        type("Password", "wrong-secret")
        click("Log In")
        toast("Invalid email/mobile or password.")
        // A wrong password keeps the user on the login screen.
        compose.onNodeWithText("Welcome back").assertExists()

        type("Password", account.password)
        click("Log In")
        // The home greeting carries the account's name, which shows the login went through.
        compose.waitForText("Hello, ${account.name}", substring = true)
    }

    @Test
    fun registerThroughAllStepsWithTheCodesFromTheServersLog() {
        val email = "r${AppTestSupport.unique()}@mail.example"
        val mobile = newMobile()
        openRegister()

        // A mobile number that isn't ten digits is refused before anything is sent.
        details("New Student", mobile.take(5), email)
        // The five-digit number fails the local check, so step 1 stays open.
        toast("Please enter your name, a valid 10-digit Indian mobile number, and your email address.")
        compose.onNodeWithText("Step 1 of 4").assertExists()

        type("Mobile Number", mobile)
        click("Send Email OTP")
        compose.waitForText("Step 2 of 4")
        // The step-2 text names the address the code was sent to.
        compose.onNodeWithText("sent to $email", substring = true).assertExists()

        type("Email OTP", wrong(stub.lastOtp(email)!!))
        click("Verify Email")
        // The wrong code is refused by the server, and the screen stays on step 2.
        toast("Invalid OTP", substring = true)
        compose.onNodeWithText("Step 2 of 4").assertExists()
        type("Email OTP", stub.lastOtp(email)!!)
        click("Verify Email")
        compose.waitForText("Step 3 of 4")
        // Step 3 names the mobile number that received the second code.
        compose.onNodeWithText("WhatsApp to $mobile", substring = true).assertExists()

        type("WhatsApp OTP", stub.lastOtp(mobile)!!)
        click("Verify WhatsApp")
        compose.waitForText("Step 4 of 4")

        type("Password", "secret123")
        type("Confirm Password", "secret123")
        click("Create Account")
        compose.waitForText("Hello, New Student", substring = true)
        // The stub's account record holds the mobile number entered in step 1.
        assertEquals(mobile, stub.account(email)!!.mobile)
    }

    @Test
    fun forgotPasswordRefusesAnAddressWithoutAtThenSendsTheLink() {
        val account = AppTestSupport.register(signedIn = false)
        // The last code issued to this e-mail is noted now, so a new reset code can be told apart
        // later.
        val codeBefore = stub.lastOtp(account.email)
        openLogin()
        click("Forgot Password?")
        compose.waitForText("Reset your password")

        type("Registered Email", "not-an-address")
        click("Send Reset Link")
        // An address without "@" is refused locally, and no confirmation text appears.
        toast("Please enter a valid registered email address.")
        compose.onNodeWithTag("reset_link_sent_text").assertDoesNotExist()

        type("Registered Email", " ${account.email.uppercase()} ")
        click("Send Reset Link")
        // The padded entry is trimmed but keeps its capitals in the confirmation.
        compose.waitForText("Reset link sent to ${account.email.uppercase()}. Check your inbox.")
        compose.onNodeWithText("Resend Link").assertExists()
        // The stand-in issued a reset code to the account, so the request did reach it.
        assertNotEquals(codeBefore, stub.lastOtp(account.email))

        // Back returns to the sign-in screen beneath.
        compose.onNodeWithTag("auth_back_button").performClick()
        compose.waitForText("Welcome back")
    }

    /**
     * Nothing in the app navigates to verify_otp/{email} (Screen.VerifyOtp.createRoute has no
     * caller), so the route is opened as the graph holds it: an explicit deep link to its
     * destination, which the NavController follows when the graph is set.
     */
    @Test
    fun verifyOtpRouteRefusesAShortAndAWrongCodeThenSignsIn() {
        val email = "v${AppTestSupport.unique()}@mail.example"
        // The OTP is requested through the repository first, so the stub has a code logged for
        // this address.
        runBlocking { AppTestSupport.repository().sendRegistrationEmailOtp(email, "Otp Student", newMobile()).getOrThrow() }
        // The last deep-link id is the destination id Navigation derives from a route's text,
        // which targets the verify_otp route directly. The e-mail travels as the route's argument.
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(NavController.KEY_DEEP_LINK_IDS, intArrayOf(0, "android-app://androidx.navigation/${Screen.VerifyOtp.route}".hashCode()))
            .putExtra(NavController.KEY_DEEP_LINK_EXTRAS, bundleOf("email" to email))
        // These three steps start TestServer and androidx.startup and create the process lifecycle
        // owner before the activity is launched by hand with this intent.
        TestServer.baseUrl
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        ProcessLifecycleOwner.get()
        ActivityScenario.launch<MainActivity>(intent)
        compose.waitForText("We sent a code to $email.")

        type("OTP Code", "12")
        click("Verify")
        // A two-digit code is refused locally before any request.
        toast("Please enter valid OTP")

        type("OTP Code", wrong(stub.lastOtp(email)!!))
        click("Verify")
        toast("Invalid OTP", substring = true)
        // After a wrong code the verification screen stays open.
        compose.onNodeWithText("Enter verification code").assertExists()

        type("OTP Code", stub.lastOtp(email)!!)
        click("Verify")
        compose.waitForText("Hello, ", substring = true)
        // A successful code signs in, and the cached user carries the address that was verified.
        assertEquals(email, SessionManager(ApplicationProvider.getApplicationContext()).getCachedUser()?.email)
    }

    @Test
    fun registrationRefusesATakenEmailAndStepsBackKeepingTheDetails() {
        val taken = AppTestSupport.register(signedIn = false)
        val email = "b${AppTestSupport.unique()}@mail.example"
        val mobile = newMobile()
        openRegister()

        // The server's refusal keeps the first step.
        details("Back Student", mobile, taken.email)
        // The server refuses an e-mail that is already registered, and the message is shown as a
        // toast.
        toast("An account with this email already exists. Please log in.")
        compose.onNodeWithText("Step 1 of 4").assertExists()

        type("Email Address", email)
        click("Send Email OTP")
        compose.waitForText("Step 2 of 4")
        // Back steps to the details, filled with what was sent.
        compose.onNodeWithTag("auth_back_button").performClick()
        compose.waitForText("Step 1 of 4")
        // Going back from step 2 refills step 1 with the e-mail and mobile that were sent.
        compose.onNode(hasSetTextAction() and hasText(email)).assertExists()
        compose.onNode(hasSetTextAction() and hasText(mobile)).assertExists()
        compose.onNodeWithText("Send Email OTP").assertExists()

        // The sign-in link abandons the flow: the next visit starts blank.
        click("Already have an account? Sign In")
        compose.waitForText("Welcome back")
        click("New here? Create an account")
        compose.waitForText("Step 1 of 4")
        // Leaving through the sign-in link drops the saved details, so the next registration
        // starts empty.
        compose.onNode(hasSetTextAction() and hasText(email)).assertDoesNotExist()
    }

    @Test
    fun resendButtonsWaitOutTheirCooldowns() {
        val email = "c${AppTestSupport.unique()}@mail.example"
        val mobile = newMobile()
        openRegister()
        details("Wait Student", mobile, email)
        compose.waitForText("Step 2 of 4")
        // Right after sending, the resend button is disabled and shows the stub's full cooldown.
        compose.onNodeWithText("Resend in ${stub.otpCooldownSeconds}s").assertIsNotEnabled()

        // The label counts down and the button stays off until the countdown ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        compose.onNodeWithText("Resend in 2", substring = true).assertIsNotEnabled()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(stub.otpCooldownSeconds.toLong()))
        compose.waitForText("Resend Email OTP")
        // Once enabled it reaches the server, whose own clock has not run out yet.
        compose.onNodeWithText("Resend Email OTP").assertIsEnabled().performScrollTo().performClick()
        // The stub's cooldown runs on real time, which has barely moved, so it refuses the resend.
        toast("before requesting a new code.", substring = true)

        type("Email OTP", stub.lastOtp(email)!!)
        click("Verify Email")
        compose.waitForText("Step 3 of 4")
        // The WhatsApp step starts its own full cooldown.
        compose.onNodeWithText("Resend in ${stub.otpCooldownSeconds}s").assertIsNotEnabled()
    }

    @Test
    fun loginLeadsToRegistrationAndSkipOpensHomeAsGuest() {
        openLogin()
        click("New here? Create an account")
        compose.waitForText("Step 1 of 4")
        // Register replaced Login, so back from its first step returns to Welcome.
        compose.onNodeWithTag("auth_back_button").performClick()
        // Back from step 1 shows Welcome, not Login, because Register replaced Login.
        compose.waitForText("Create Account")
        compose.onNodeWithTag("welcome_login_button").performClick()
        compose.waitForText("Welcome back")
        click("Skip for now")
        // Skipping sign-in opens home with the guest greeting.
        compose.waitForText("Hello, Guest")
    }
}
