package com.example.ui.screens.print

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.AppTestSupport
import com.example.TestServer
import com.example.waitForText
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The refusals and empty states the printing jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class PrintingErrorPathsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Created anew in setUp for each test, so the picker's provider is registered before any
     * document is added.
     */
    private lateinit var flow: PrintingFlow

    @Before
    fun setUp() {
        flow = PrintingFlow(compose)
    }

    @Test
    fun aRefusedUploadShowsItsErrorOnceAndAnotherFileRecovers() {
        AppTestSupport.register(signedIn = true)
        val scenario = AppTestSupport.launch()
        flow.openUpload()

        // A zero-byte PDF is refused; the error is counted over the unmerged tree, so a second
        // copy inside a merged node would also fail the test.
        flow.pick(scenario, PickedDocuments.add("Blank.pdf", "application/pdf", ByteArray(0)))
        compose.waitForText("Upload failed")
        flow.waitForTag("upload_error_text", "The uploaded file is empty.")
        assertEquals(1, compose.onAllNodesWithText("The uploaded file is empty.", useUnmergedTree = true).fetchSemanticsNodes().size)
        compose.onNodeWithTag("upload_continue_button").assertIsNotEnabled()

        // A valid two-page file picked on the same screen must clear the old error and enable
        // Continue.
        flow.pick(scenario, PickedDocuments.add("Notes.pdf", "application/pdf", PickedDocuments.pdf(2)))
        compose.waitForText("Upload complete")
        compose.onNodeWithTag("upload_error_text").assertDoesNotExist()
        compose.onNodeWithTag("upload_continue_button").assertIsEnabled()
    }

    @Test
    fun anOptionTheServerCannotPriceBlocksTheReviewUntilAnotherIsChosen() {
        AppTestSupport.register(signedIn = true)
        val scenario = AppTestSupport.launch()
        flow.uploadFromHome(scenario, PickedDocuments.add("Form.pdf", "application/pdf", PickedDocuments.pdf(2)))
        // Two pages, black and white, A4, one copy: ₹4.00 is the price the later option change is
        // measured against.
        compose.waitForText("₹4.00")

        // Queued before the tap so the Color price request meets the 422, and its message is the
        // text the toast must show.
        TestServer.answerNext(MockResponse().setResponseCode(422).setHeader("Content-Type", "application/json")
            .setBody("""{"status":"error","success":false,"message":"Colour printing is paused."}"""))
        flow.click("Color")
        flow.waitForToast("Colour printing is paused.")
        compose.onNodeWithText("This printing option is currently unavailable").assertExists()
        compose.onNodeWithText("Unavailable").assertExists()
        compose.onNodeWithTag("print_continue_to_review").assertIsNotEnabled()

        // Going back to Black & White is priced again by the server, ₹4.00, before review can
        // open.
        flow.click("Black & White")
        compose.waitForText("₹4.00")
        compose.onNodeWithTag("print_continue_to_review").assertIsEnabled()
    }

    @Test
    fun aBalanceSpentElsewhereIsRefusedByTheServerAndTheReviewStays() {
        val (account, seeded, repo) = flow.student("Elsewhere 1.pdf", "Elsewhere 2.pdf")
        val scenario = AppTestSupport.launch()
        flow.uploadFromHome(scenario, PickedDocuments.add("Here.pdf", "application/pdf", PickedDocuments.pdf(2)))
        flow.review("₹4.00")
        compose.waitForText("Balance ₹10.00")

        // Another device spends ₹8.00 of it; this screen still shows ₹10.00.
        runBlocking { seeded.values.forEach { repo.payWithWallet(it.copy(totalPrice = 4.0)).getOrThrow() } }
        // The two seeded payments of ₹4.00 take ₹8.00 from the ₹10.00 bonus, leaving ₹2.00, so the
        // server refuses a ₹4.00 payment that the screen's stale balance would allow.
        compose.onNodeWithTag("review_pay_button").performScrollTo().performClick()
        flow.waitForToast("Insufficient wallet balance. Required ₹4.00, available ₹2.00.")
        compose.onNodeWithText("Review Order").assertExists()
        compose.onNodeWithText("Payment Successful").assertDoesNotExist()
        assertEquals("unpaid", flow.serverJobs(account).single { it.fileName == "Here.pdf" }.paymentStatus)
    }

    @Test
    fun anUnpaidJobOpenedFromMyPrintsHasNoCodeAndLeadsToUpload() {
        // A paid job beside it: its code is not shown for the unpaid one.
        val (_, jobs) = flow.student("Paid.pdf", "Draft.pdf", pay = setOf("Paid.pdf"))
        AppTestSupport.launch()
        flow.waitForTag("home_wallet_card")
        compose.onNodeWithTag("bottom_tab_my_prints").performClick()
        // Waiting on the draft's own tag means the list has loaded before its status label is
        // checked.
        flow.waitForTag("print_job_${jobs.getValue("Draft.pdf").id}")
        compose.onNodeWithText("Awaiting Payment").assertExists()

        compose.onNodeWithTag("print_job_${jobs.getValue("Draft.pdf").id}").performClick()
        compose.waitForText("No active print code")
        // No QR code and no other job's name: the paid job's code must not appear on the unpaid
        // job's page.
        compose.onNodeWithTag("print_code_qr").assertDoesNotExist()
        compose.onNodeWithText("Paid.pdf").assertDoesNotExist()
        flow.click("Upload a Document")
        flow.waitForTag("upload_browse_button")
    }

    @Test
    fun aPrintedCodeIsNoLongerOfferedAsActive() {
        // Paying the ₹4.00 PDF from the ₹10.00 bonus leaves ₹6.00, which home shows below.
        val (_, jobs, repo) = flow.student("Printed.pdf", pay = setOf("Printed.pdf"))
        val code = flow.serverJob(jobs.getValue("Printed.pdf")).printCode
        runBlocking {
            val qr = flow.stub.kioskQrToken
            // The kiosk calls run in this order because each one needs the previous result:
            // connecting returns the reservation token, which begins the code session and backs
            // the claim by print code, and the claim token from that claim is what confirmation
            // takes.
            val reservation = repo.connectKiosk(qr, null).getOrThrow().reservationToken!!
            repo.beginCodeKiosk(qr, reservation).getOrThrow()
            repo.confirmKioskPrint(repo.claimKioskPrint(qr, reservation, code).getOrThrow().claimToken!!).getOrThrow()
        }
        AppTestSupport.launch()
        flow.waitForTag("home_wallet_balance", "₹6.00")
        compose.waitForText("Printed")
        // Once printed, the code is on neither home's active code card nor the notifications
        // screen.
        compose.onNodeWithTag("home_active_code_card").assertDoesNotExist()
        compose.onNodeWithTag("home_notifications_button").performClick()
        compose.waitForText("Autonomous Kiosks Online")
        compose.onNodeWithText("Active Print Code: $code").assertDoesNotExist()
    }
}
