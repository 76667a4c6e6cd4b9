/*
 * Drives the wallet, recharge, student-bonus, transaction-history, profile, theme, log-out and
 * legal screens through MainActivity under Robolectric, with a test server behind the app's
 * repository. Tests seed server state either through the repository helpers claimBonus and payJob
 * or by queuing canned MockResponses on TestServer, then launch or refresh the UI and check text,
 * tags and the server's own records. find, click and tag hide the difference between lazy lists,
 * which compose a row only after scrolling to it, and plain scrolling columns. launchSignedIn must
 * run before any UI helper, because it assigns scenario and waits for the home screen.
 */
package com.example.ui.screens.wallet

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.AppTestSupport
import com.example.MainActivity
import com.example.TestAccount
import com.example.TestServer
import com.example.data.model.PaperSize
import com.example.data.model.PrintMode
import com.example.data.model.Sides
import com.example.data.session.SessionManager
import com.example.waitForText
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The wallet and profile screens through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class WalletProfileScreensTest {
    /**
     * An empty rule: ActivityScenario starts the activity, and the rule only finds and drives the
     * composition that activity sets.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val stub = TestServer.stub
    /**
     * Lazy, so the repository is built on first use by claimBonus or payJob rather than when the
     * test class is made.
     */
    private val repo by lazy { AppTestSupport.repository() }
    /**
     * Assigned by every launchSignedIn call; the theme test closes it and launches again, which
     * replaces it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Launches the app signed in as [account] (a new one by default) and waits for home. */
    private fun launchSignedIn(account: TestAccount = AppTestSupport.register(signedIn = true), firstStart: Boolean = true): TestAccount {
        // The activity starts first; the greeting wait then confirms the saved session was picked
        // up and home is showing.
        scenario = AppTestSupport.launch()
        compose.waitForText("Hello, ${account.name}", substring = true)
        // The app-lock offer (issue 8) comes once per user: put off.
        if (firstStart) compose.waitForText("Not Now").also { compose.onNodeWithText("Not Now").performClick() }
        // Returned so a test that used the default account still has its email, mobile and name to
        // check against.
        return account
    }

    /**
     * Matches only a clickable node, so a plain label with the same text is not taken for the tab.
     */
    private fun tab(name: String) = compose.onNode(hasText(name) and hasClickAction()).performClick()
    private fun click(text: String) = find(hasText(text)).performClick()
    private fun tag(tag: String) = find(hasTestTag(tag))

    /** Scrolls the screen's lazy list until it has composed a node matching [matcher]. */
    private fun reveal(matcher: SemanticsMatcher) = compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher)

    /** The node, scrolled into view (a lazy list composes it first; a scrolling column has it). */
    private fun find(matcher: SemanticsMatcher) =
        (if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) reveal(matcher) else null)
            .let { compose.onNode(matcher).performScrollTo() }

    /**
     * Counts the nodes composed right now, so a row a lazy list has not composed yet counts as
     * absent.
     */
    private fun count(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size
    /**
     * Waits up to 15 s until the count is exactly n, which also covers waiting for text to
     * disappear (n = 0), something waitForText cannot express.
     */
    private fun waitForCount(text: String, n: Int) = compose.waitUntil(15_000) { count(text) == n }

    /** Messages show as toasts; idling lets the composition that raises them run. */
    private fun toast(prefix: String) =
        compose.waitUntil(15_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast().orEmpty().startsWith(prefix) }

    /**
     * Random.nextLong(8_999_999_999L) yields 0..8_999_999_998, so the sum is
     * 1_000_000_000..9_999_999_998, always ten digits; with the "2023" prefix the number is always
     * 14 digits, the length PrintBeeViewModel's college check requires.
     */
    private fun enrollment() = "2023" + (1_000_000_000L + Random.nextLong(8_999_999_999L))

    /** Claims the ₹10.00 student bonus through the repository. */
    private fun claimBonus() = runBlocking {
        // A unique address on a college domain, so the server sees a new college email on every
        // claim.
        val (enrollment, collegeEmail) = enrollment() to "${AppTestSupport.unique()}@first-college.example"
        repo.sendCollegeOtp(enrollment, collegeEmail).getOrThrow()
        // The server's last code for that address is the right one, so verification succeeds and
        // the bonus is credited.
        repo.verifyCollegeOtp(enrollment, collegeEmail, stub.lastOtp(collegeEmail)!!).getOrThrow()
    }

    /** Uploads a one-page document and pays its ₹2.00 from the wallet. */
    private fun payJob() = runBlocking {
        // A unique URI per call keeps each registered stream supplier separate when payJob runs
        // several times in one test.
        val uri = Uri.parse("content://documents/notes-${AppTestSupport.unique()}.txt")
        // Robolectric's content resolver returns this text whenever the repository opens the URI.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { "hello kiosk".byteInputStream() }
        // The progress callback is ignored; getOrThrow fails the test if the upload fails.
        val uploaded = repo.uploadDocument(context, uri, "notes.txt", "text/plain") { _, _ -> }.getOrThrow()
        // The job token from the upload is required for pricing, so a failed upload would stop
        // here with a null-pointer error.
        val price = repo.calculateServerPrice(uploaded.jobToken!!, 1, PrintMode.BW, PaperSize.A4, Sides.SINGLE, 1).getOrThrow()
        // The wallet is charged the server's computed total, copied onto the uploaded job, not a
        // price worked out here.
        repo.payWithWallet(uploaded.copy(totalPrice = price.totalAmount)).getOrThrow()
    }

    /** Makes the next [count] requests meet an outage; [endOutage] takes those the app didn't. */
    private fun startOutage(count: Int) = repeat(count) {
        // Each queued answer is served to exactly one request, whatever its path, so count bounds
        // how many requests fail.
        TestServer.answerNext(MockResponse().setResponseCode(503).setHeader("Content-Type", "text/plain").setBody("down"))
    }

    private fun endOutage() {
        // A separate client with no session, so these probes do not touch the app's cookies.
        val client = OkHttpClient()
        // Any path would drain the queue; wallet-offers.php is just a request the server normally
        // answers.
        val probe = Request.Builder().url(TestServer.baseUrl + "wallet-offers.php").build()
        // Keeps sending until a reply is not 503, draining queued outage answers the app never
        // consumed so later requests reach the real handlers; use closes each response.
        while (client.newCall(probe).execute().use { it.code == 503 }) Unit
    }

    @Test
    @Config(qualifiers = "w400dp-h1400dp")
    fun walletShowsItsTransactionsAndARefreshRecoversFromAFailedSync() {
        // The account is registered and seeded before launch, so the wallet's first load already
        // holds the bonus and the payment.
        val account = AppTestSupport.register(signedIn = true)
        claimBonus()
        payJob()
        launchSignedIn(account)
        tab("Wallet")
        // ₹10.00 bonus minus one ₹2.00 payment leaves ₹8.00 under Bonus, while Recharge stays
        // ₹0.00 because nothing was topped up.
        compose.waitForText("Recharge ₹0.00 • Bonus ₹8.00")
        compose.waitForText("VERIFIED")
        compose.waitForText("+₹10.00")
        compose.onNodeWithText("₹8.00").assertExists()
        compose.onNodeWithText("College email welcome bonus").assertExists()
        compose.onNodeWithText("Print payment: notes.txt").assertExists()
        compose.onNodeWithText("-₹2.00").assertExists()
        // The bonus is claimed, so the wallet no longer offers it.
        compose.onNodeWithText("Bonus Claimed").assertExists()
        assertEquals(0, count("Student Bonus"))

        // A second print is paid elsewhere; the first refresh meets an outage and keeps what it had.
        payJob()
        // The second payment is made on the server only; the UI still shows ₹8.00 until a refresh
        // succeeds.
        startOutage(12)
        compose.onNodeWithTag("wallet_refresh_button").performClick()
        compose.waitForText("SYNC FAILED")
        compose.onNodeWithText("PrintBee server is temporarily unavailable.").assertExists()
        // The failed sync keeps the previously loaded balance on screen instead of clearing it.
        compose.onNodeWithText("₹8.00").assertExists()
        // The outage must be drained before Retry, or Retry would get the queued 503s too.
        endOutage()

        // Retry gets real answers, so the balance drops to ₹8.00 − ₹2.00 = ₹6.00 and the second
        // payment row appears.
        click("Retry")
        compose.waitForText("₹6.00")
        waitForCount("SYNC FAILED", 0)
        compose.onNodeWithText("VERIFIED").assertExists()
        // Two ₹2.00 payments now, one per payJob call.
        waitForCount("-₹2.00", 2)
    }

    @Test
    fun rechargeStartsAGatewayOrderThatStaysUnpaid() {
        // The default account is new, so the wallet starts at zero.
        val account = launchSignedIn()
        tab("Wallet")
        compose.waitForText("Recharge ₹0.00 • Bonus ₹0.00")
        click("Recharge")
        compose.waitForText("Popular ₹20 Top-up")
        compose.onNodeWithText("+ ₹10.00 bonus").assertExists()
        compose.onNodeWithText("Get ₹11.00 in your wallet").assertExists()
        // Nothing chosen yet: no order can start.
        tag("recharge_now_button").assertIsNotEnabled()
        // Choosing one offer and then another checks that the order is for the last choice (2000
        // paise = ₹20), not the ₹1 one.
        click("Pay ₹1, get ₹11")
        click("Popular ₹20 Top-up")
        tag("recharge_now_button").assertIsEnabled().performClick()

        // One order, for the offer chosen last, opened on the gateway's page in the browser.
        val userId = stub.account(account.email)!!.id
        var checkout: Intent? = null
        // Polls the shadow activity until the app starts an external activity; peek leaves the
        // intent in place.
        compose.waitUntil(15_000) { compose.waitForIdle(); scenario.onActivity { checkout = shadowOf(it).peekNextStartedActivity() }; checkout != null }
        // single fails unless exactly one order exists for this user, so a duplicate order would
        // be caught here.
        val order = stub.orders.values.single { it.userId == userId }
        assertEquals(2000L, order.amountPaise)
        assertTrue(checkout!!.dataString.orEmpty().contains(order.orderId))

        // Back from the browser: the order is checked, found unpaid, and the wallet stays as it was.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        toast("Payment not completed or cancelled.")
        compose.waitForText("Payment pending", substring = true)
        assertFalse(order.isPaid)
        // Back leaves the recharge screen for the wallet, where the balance must be unchanged.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Recharge ₹0.00 • Bonus ₹0.00")
        assertEquals(0L, stub.account(account.email)!!.balancePaise)
    }

    @Test
    fun studentBonusRefusesAnotherDomainAndAWrongCodeThenCredits() {
        val account = launchSignedIn()
        tab("Wallet")
        compose.waitForText("Recharge ₹0.00 • Bonus ₹0.00")
        click("Student Bonus")
        compose.waitForText("Enrollment Number")
        val enrollment = enrollment()
        compose.onNodeWithTag("college_enrollment_input").performTextInput(enrollment)
        // A domain other than the two college domains, so the app refuses it before any code is
        // sent.
        compose.onNodeWithTag("college_email_input").performTextInput("me@gmail.example")
        click("Send OTP")
        toast("Please enter your official @first-college.example or @second-college.example college email.")
        compose.onNodeWithText("Enrollment Number").assertExists()

        val collegeEmail = "me.${AppTestSupport.unique()}@second-college.example"
        compose.onNodeWithTag("college_email_input").performTextClearance()
        compose.onNodeWithTag("college_email_input").performTextInput(collegeEmail)
        click("Send OTP")
        compose.waitForText("Enter the code sent to $collegeEmail")

        val otp = stub.lastOtp(collegeEmail)!!
        // Every digit is raised by one, with 9 wrapping to 0, so every digit differs: "123459"
        // becomes "234560".
        compose.onNodeWithTag("college_otp_input").performTextInput(otp.map { if (it == '9') '0' else it + 1 }.joinToString(""))
        click("Verify")
        toast("Invalid OTP")
        compose.onNodeWithText("Enter the code sent to $collegeEmail").assertExists()
        compose.onNodeWithTag("college_otp_input").performTextClearance()
        compose.onNodeWithTag("college_otp_input").performTextInput(otp)
        click("Verify")
        compose.waitForText("₹10.00 Student Bonus Credited!")

        click("View Wallet")
        compose.waitForText("Recharge ₹0.00 • Bonus ₹10.00")
        compose.waitForText("College email welcome bonus")
        compose.onNodeWithText("Bonus Claimed").assertExists()
        val claimed = stub.account(account.email)!!
        // The server stored exactly the email and enrollment number entered in the form.
        assertEquals(listOf<Any?>(collegeEmail, enrollment), listOf(claimed.collegeEmail, claimed.enrollmentNumber))

        // Claimed: the profile names the college e-mail instead of offering the bonus, and the
        // bonus screen (still reachable from home's offers) offers no second claim.
        tab("Profile")
        compose.waitForText("Student: $collegeEmail")
        assertEquals(0, count("Activate Student Bonus"))
        tab("Home")
        click("Offers")
        compose.waitForText("Student Bonus Already Claimed")
        assertEquals(0, count("Send OTP"))
    }

    /**
     * No user-facing detail; the body below only exists so the response parses.
     */
    @Test
    fun aRefusedRechargeOrderOpensNoPaymentPage() {
        val account = launchSignedIn()
        tab("Wallet")
        compose.waitForText("Recharge ₹0.00 • Bonus ₹0.00")
        click("Recharge")
        compose.waitForText("Popular ₹20 Top-up")
        click("Extra Value ₹50")
        // Queued just before the tap, so the order-creation request is the one that gets the 429.
        TestServer.answerNext(MockResponse().setResponseCode(429).setHeader("Content-Type", "application/json")
            .setBody("""{"message":"Too many pending orders for this account."}"""))
        tag("recharge_now_button").performClick()
        toast("Too many pending recharge attempts. Please complete your active payment or try again in a few minutes.")
        // nextStartedActivity is null, so no browser page was opened.
        scenario.onActivity { assertEquals(null, shadowOf(it).nextStartedActivity) }
        // The server made no order for this user, since the queued reply answered the request
        // instead.
        assertTrue(stub.orders.values.none { it.userId == stub.account(account.email)!!.id })
        // No order was made, so there is no payment to complete.
        assertEquals(0, count("Payment pending", substring = true))
    }

    @Test
    @Config(qualifiers = "w400dp-h1400dp")
    fun transactionHistoryListsEveryTransactionWhereTheWalletShowsTheLatestFive() {
        launchSignedIn()
        tab("Wallet")
        compose.waitForText("No transactions yet")
        click("View All")
        compose.waitForText("Transaction History")
        compose.onNodeWithText("No transactions yet").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()

        claimBonus()
        // One ₹10.00 bonus and five ₹2.00 payments: six transactions, one more than the wallet
        // lists.
        repeat(5) { payJob() }
        compose.onNodeWithTag("wallet_refresh_button").performClick()
        waitForCount("-₹2.00", 5)
        // The wallet shows only the newest five, all payments, so the older bonus is left out.
        assertEquals(0, count("+₹10.00"))
        click("View All")
        compose.waitForText("Transaction History")
        waitForCount("+₹10.00", 1)
        assertEquals(5, count("-₹2.00"))
        // Newest first: the bonus that came before the payments is last.
        val titles = compose.onAllNodes(hasText("College email welcome bonus") or hasText("Print payment: notes.txt"))
            .fetchSemanticsNodes().map { it.boundsInRoot.top }
        // The bonus has the largest top of all matching rows, so it is drawn lowest, below every
        // payment.
        assertEquals(titles.maxOrNull(), compose.onNodeWithText("College email welcome bonus").fetchSemanticsNode().boundsInRoot.top)
    }

    @Test
    fun profileShowsTheUserAndKeepsTheChosenTheme() {
        val account = launchSignedIn()
        tab("Profile")
        compose.waitForText("Profile & Settings")
        compose.onNodeWithText(account.email).assertExists()
        compose.onNodeWithText(account.mobile).assertExists()
        // The theme row may sit below the first screen, so the list is scrolled until its current
        // value is composed.
        reveal(hasText("Light (Default)"))

        // Cancel leaves the theme as it was.
        click("Appearance & Theme")
        compose.onNodeWithText("System Default").performClick()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Light (Default)").assertExists()
        // Cancel did not save anything: the stored theme is still LIGHT.
        assertEquals(SessionManager.AppTheme.LIGHT, SessionManager(context).getSavedTheme())

        click("Appearance & Theme")
        compose.onNodeWithText("Dark Mode").performClick()
        compose.onNodeWithText("Done").performClick()
        compose.waitForText("Dark Mode")
        // isDarkPalette is read on idle so the recomposition after Done has run.
        compose.runOnIdle { assertTrue(com.example.ui.theme.isDarkPalette) }

        // Kept after the app starts again.
        scenario.close()
        // firstStart = false because the app-lock offer is shown once per user and was already
        // dismissed.
        launchSignedIn(account, firstStart = false)
        compose.runOnIdle { assertTrue(com.example.ui.theme.isDarkPalette) }
        tab("Profile")
        compose.waitForText("Profile & Settings")
        reveal(hasText("Dark Mode"))
    }

    @Test
    fun logOutAsksFirstThenLandsOnWelcome() {
        val account = launchSignedIn()
        tab("Profile")
        compose.waitForText("Profile & Settings")
        tag("logout_button").performClick()
        compose.waitForText("Log Out from PrintBee?")
        compose.onNodeWithText("Cancel").performClick()
        waitForCount("Log Out from PrintBee?", 0)
        // Cancelling the dialog keeps the saved session.
        assertTrue(SessionManager(context).hasSavedUser())

        tag("logout_button").performClick()
        compose.onNodeWithTag("logout_confirm_button").performClick()
        compose.waitForText("Create Account")
        assertFalse(SessionManager(context).hasSavedUser())
        // The account email no longer appears anywhere on screen.
        assertEquals(0, count(account.email))
        // The signed-in screens are gone from the back stack: Back leaves the app.
        var leaves = false
        // With no signed-in screens left in the back stack, Back finishes the activity.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); leaves = it.isFinishing }
        assertTrue(leaves)
    }

    @Test
    fun termsAndPrivacyOpenOnTheirOwnTabs() {
        launchSignedIn()
        tab("Profile")
        compose.waitForText("Profile & Settings")
        click("Terms & Conditions")
        compose.waitForText("1. Acceptance of Terms")
        // Terms opens alone; the privacy section is not composed.
        assertEquals(0, count("1. Information We Collect"))
        // The other tab can be opened from here too.
        compose.onNodeWithText("Privacy Policy").performClick()
        compose.waitForText("1. Information We Collect")
        // The back button returns to the profile from either tab.
        compose.onNodeWithTag("terms_back_button").performClick()
        compose.waitForText("Profile & Settings")

        click("Privacy Policy")
        compose.waitForText("1. Information We Collect")
        assertEquals(0, count("1. Acceptance of Terms"))
        // The switch works in both directions, from privacy back to terms.
        compose.onNodeWithText("Terms of Service").performClick()
        compose.waitForText("1. Acceptance of Terms")
        compose.onNodeWithTag("terms_back_button").performClick()
        compose.waitForText("Profile & Settings")
    }
}
