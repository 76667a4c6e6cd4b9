package com.example.ui.screens.kiosk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.AppTestSupport
import com.example.TestAccount
import com.example.TestServer
import com.example.data.model.PaperSize
import com.example.data.model.PrintJob
import com.example.data.model.PrintMode
import com.example.data.model.Sides
import com.example.stub.CameraStandIn
import com.example.waitForText
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Kiosk printing through MainActivity against the stand-in server: the stand-in camera shows a QR
 * image made here. The stand-in's one kiosk is shared by the run; every test ends with a confirmed
 * print, which releases it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KioskPrintingTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val stub = TestServer.stub
    private val kioskLink get() = "https://kiosk-portal.example/connect/?token=${stub.kioskQrToken}"
    private var account: TestAccount? = null
    private var lockDeclined = false

    @After
    fun tearDown() {
        CameraStandIn.show(null)
        // Only after a failure: the shared kiosk must not stay reserved for the rest of the run.
        val id = account?.let { stub.account(it.email)?.id } ?: return
        stub.kiosks.values.filter { it.reservedBy == id }.forEach { it.reservedBy = null; it.reservationToken = null }
    }

    /** A signed-in account with the student bonus and [count] paid one-page jobs (₹2 each). */
    private fun paidJobs(count: Int): List<PrintJob> = runBlocking {
        account = AppTestSupport.register(signedIn = true)
        val repo = AppTestSupport.repository()
        val collegeEmail = "${AppTestSupport.unique()}@first-college.example"
        val enrollment = "EN-${AppTestSupport.unique()}"
        repo.sendCollegeOtp(enrollment, collegeEmail).getOrThrow()
        repo.verifyCollegeOtp(enrollment, collegeEmail, stub.lastOtp(collegeEmail)!!).getOrThrow()
        List(count) {
            val name = "kiosk-${AppTestSupport.unique()}.txt"
            val uri = Uri.parse("content://documents/$name")
            shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { "hello kiosk".byteInputStream() }
            val uploaded = repo.uploadDocument(context, uri, name, "text/plain") { _, _ -> }.getOrThrow()
            val price = repo.calculateServerPrice(uploaded.jobToken!!, 1, PrintMode.BW, PaperSize.A4, Sides.SINGLE, 1).getOrThrow()
            repo.payWithWallet(uploaded.copy(totalPrice = price.totalAmount)).getOrThrow()
        }
    }

    private fun fileName(job: PrintJob) = stub.jobs[job.jobToken]!!.fileName

    /**
     * Puts a QR code of [content] in front of the stand-in camera. ZXing's detector misses a few
     * perfectly sharp renderings (about 1 kiosk token in 200), so the first mask pattern that it
     * reads is shown, as a camera would catch the code at another angle.
     */
    private fun showQr(content: String) {
        val frame = (0..7).asSequence().map { mask ->
            val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 300, 300, mapOf(EncodeHintType.QR_MASK_PATTERN to mask))
            val pixels = IntArray(m.width * m.height) { if (m[it % m.width, it / m.width]) Color.BLACK else Color.WHITE }
            Bitmap.createBitmap(pixels, m.width, m.height, Bitmap.Config.ARGB_8888)
        }.first { decodeQrFrame(it) == content }
        CameraStandIn.show(frame)
    }

    private fun openScanner() {
        compose.waitForText("Find a Kiosk")
        if (!lockDeclined) {
            // A new account is offered the app lock once; the user declines.
            compose.waitForText("Not Now")
            compose.onNodeWithText("Not Now").performClick()
            lockDeclined = true
        }
        compose.onNodeWithText("Find a Kiosk").performScrollTo().performClick()
        compose.waitForText("Scan Kiosk QR")
    }

    private fun connectToKiosk() {
        showQr(kioskLink)
        compose.waitForText("Connected to Demo kiosk")
        compose.onNodeWithTag("kiosk_proceed_button").performClick()
        compose.waitForText("8-digit Print Code")
    }

    private fun submitCode(code: String) {
        compose.onNodeWithTag("print_code_input").performTextClearance()
        compose.onNodeWithTag("print_code_input").performTextInput(code)
        compose.onNodeWithText("Submit Code").performClick()
    }

    /** Waits for a toast; the main looper runs meanwhile, where network results come back. */
    private fun waitForToast(text: String) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast()?.contains(text) == true
    }

    private fun confirmAndWaitForPrint() {
        compose.onNodeWithTag("kiosk_confirm_button").performClick()
        compose.waitForText("Printed Successfully!")
    }

    @Test
    fun scannedKioskPrintsThePaidJobAndMyPrintsListsItAsPrinted() {
        val job = paidJobs(1).single()
        AppTestSupport.launch()
        openScanner()
        connectToKiosk()

        // A short code can't be sent; a code typed with a dash keeps only its digits.
        compose.onNodeWithTag("print_code_input").performTextInput(job.printCode.take(5))
        compose.onNodeWithText("Submit Code").assertIsNotEnabled()
        submitCode("${job.printCode.take(4)}-${job.printCode.drop(4)}")
        compose.waitForText("Print Code: ${job.printCode}")
        compose.onNodeWithText(fileName(job)).assertExists()

        compose.onNodeWithTag("kiosk_confirm_button").performClick()
        compose.waitForText("Print Request Queued")
        compose.waitForText("Printing in Progress...")
        compose.waitForText("Printed Successfully!")
        assertEquals(1, stub.printLog.count { it == job.jobToken })

        compose.onNodeWithTag("kiosk_back_to_home_button").performClick()
        compose.waitForText("Find a Kiosk")
        compose.onNodeWithText("My Prints").performClick()
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText(fileName(job)) and hasText("Printed")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun scannerRefusesCodesThatAreNotALiveKiosksLink() {
        account = AppTestSupport.register(signedIn = true)
        AppTestSupport.launch()
        openScanner()

        // A frame without a code leaves the hint up; nothing is reported.
        CameraStandIn.show(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        compose.waitForText("Point your camera at the QR code on the kiosk screen")
        compose.onNodeWithText("Scan Again").assertDoesNotExist()

        // Plain text, and a link whose token isn't 64 hex digits: refused on the phone.
        for (content in listOf("KIOSK-001", "https://kiosk-portal.example/connect/?token=abc123")) {
            showQr(content)
            compose.waitForText("This QR code is not a PrintBee kiosk code.", substring = true)
            CameraStandIn.show(null)
            compose.onNodeWithText("Scan Again").performScrollTo().performClick()
            compose.waitUntil { compose.onAllNodes(hasText("Scan Again")).fetchSemanticsNodes().isEmpty() }
        }

        // A well-formed link that no kiosk shows: the server refuses it and the app stays here.
        showQr("https://kiosk-portal.example/connect/?token=${"ab".repeat(32)}")
        waitForToast("No kiosk shows this QR code.")
        compose.waitForText("Scan Kiosk QR")
        // The two codes refused on the phone never reached the server, which would have refused them too.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun wrongPrintCodeIsRefusedByTheServerThenAPickedJobPrints() {
        val job = paidJobs(1).single()
        AppTestSupport.launch()
        openScanner()
        connectToKiosk()

        submitCode("00000000")
        waitForToast("Invalid print code.")
        compose.waitForText("8-digit Print Code")
        assertEquals(0, stub.printLog.count { it == job.jobToken })

        // The paid job is picked from the list instead.
        compose.onNodeWithText(fileName(job)).performScrollTo().performClick()
        compose.waitForText("Print Code: ${job.printCode}")
        confirmAndWaitForPrint()
        assertEquals(1, stub.printLog.count { it == job.jobToken })
    }

    @Test
    fun confirmingTwicePrintsOnceAndTheUsedCodeIsRefusedAfterwards() {
        val (first, second) = paidJobs(2)
        AppTestSupport.launch()
        openScanner()
        connectToKiosk()
        submitCode(first.printCode)
        compose.waitForText("Print Code: ${first.printCode}")

        compose.onNodeWithTag("kiosk_confirm_button").performTouchInput { click(); click() }
        compose.waitForText("Printed Successfully!")
        assertEquals(1, stub.printLog.count { it == first.jobToken })

        // Back at the kiosk, the printed job's code is refused; the other paid job prints.
        CameraStandIn.show(null)
        compose.onNodeWithTag("kiosk_back_to_home_button").performClick()
        openScanner()
        connectToKiosk()
        submitCode(first.printCode)
        waitForToast("This print code has already been used.")
        submitCode(second.printCode)
        compose.waitForText("Print Code: ${second.printCode}")
        confirmAndWaitForPrint()
        assertEquals(listOf(1, 1), listOf(first, second).map { job -> stub.printLog.count { it == job.jobToken } })
    }
}
