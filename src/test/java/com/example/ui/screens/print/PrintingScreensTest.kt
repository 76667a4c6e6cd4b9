package com.example.ui.screens.print

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.AppTestSupport
import com.example.MainActivity
import com.example.TestAccount
import com.example.TestServer
import com.example.data.model.PaperSize
import com.example.data.model.PrintJob
import com.example.data.model.PrintMode
import com.example.data.model.Sides
import com.example.data.repository.PrintBeeRepository
import com.example.waitForText
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Documents as the system picker hands them over: content URIs with a display name and a type.
 * The bytes come from the shadow resolver (a file descriptor needs java.io opened to Robolectric).
 */
class PickedDocuments : ContentProvider() {
    /**
     * The provider keeps no fields; everything it answers comes from the companion's map.
     */
    override fun onCreate() = true
    /**
     * Only the display name column is returned, one row per URI; a URI that add never issued
     * throws from getValue rather than giving an empty cursor.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(files.getValue(uri).first)) }
    /**
     * Returns the mime given to add, or null for a URI it does not know.
     */
    override fun getType(uri: Uri) = files[uri]?.second
    /**
     * Writes are not supported: insert returns no URI, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * Must match the authority that PrintingFlow registers and the one add builds its URIs
         * with.
         */
        const val AUTHORITY = "com.example.test.documents"
        /**
         * Maps each URI to its display name and mime type; it lives in the companion, so it spans
         * tests in the process, and the unique URIs keep entries from colliding.
         */
        val files = ConcurrentHashMap<Uri, Pair<String, String>>()

        /** A picked document; its URI names no file, so only the resolver knows its name and type. */
        fun add(name: String, mime: String, bytes: ByteArray): Uri =
            Uri.parse("content://$AUTHORITY/document/${AppTestSupport.unique()}").also { uri ->
                files[uri] = name to mime
                // A supplier rather than a single stream: each read gets a new stream over the
                // bytes, starting from the beginning.
                shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
            }

        /** A small valid PDF with [pages] pages. */
        fun pdf(pages: Int): ByteArray {
            // Object 1 is the catalog and object 2 the page tree, whose kids are objects 3 to 2 +
            // pages, followed by one page each; for pages = 2 the kids read "3 0 R 4 0 R" and the
            // list holds four objects.
            val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [${(3 until 3 + pages).joinToString(" ") { "$it 0 R" }}] /Count $pages >>") +
                List(pages) { "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>" }
            val out = StringBuilder("%PDF-1.4\n")
            // also yields the length before the append, so each offset marks where its "n 0 obj"
            // line begins; the text is ASCII and encoded in ISO-8859-1, so character positions
            // equal byte offsets.
            val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
            val xref = out.length
            // There is one more entry than objects because entry 0 is the fixed free head; with 2
            // pages this writes "0 5".
            out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
            // Ten-digit zero padding keeps every entry at 20 bytes, the fixed width the
            // cross-reference table needs.
            offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
            // startxref points at the xref keyword, whose offset was taken before the table was
            // written; Size counts the free entry too.
            out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
            return out.toString().toByteArray(Charsets.ISO_8859_1)
        }

        /** A 1x1 PNG. */
        val png: ByteArray = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
    }
}

/** The steps the printing tests share: accounts at the stand-in, the picker, and waits. */
class PrintingFlow(private val compose: ComposeTestRule) {
    /**
     * A getter, so the application context is looked up each time it is used.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    val stub = TestServer.stub

    init {
        // Registers PickedDocuments under its authority so the app's name and type queries reach
        // it; because setUp builds a flow for each test, this runs once per test.
        Robolectric.setupContentProvider(PickedDocuments::class.java, PickedDocuments.AUTHORITY)
    }

    /**
     * A signed-in student who claimed the ₹10 bonus (if [bonus]), with one uploaded two-page PDF
     * (₹4.00) per name; those in [pay] are paid from the wallet. The repository comes back too.
     */
    fun student(vararg names: String, pay: Set<String> = emptySet(), bonus: Boolean = true): Triple<TestAccount, Map<String, PrintJob>, PrintBeeRepository> = runBlocking {
        val account = AppTestSupport.register(signedIn = true)
        val repo = AppTestSupport.repository()
        if (bonus) {
            val enrollment = "EN-${AppTestSupport.unique()}"
            val collegeEmail = "${AppTestSupport.unique()}@first-college.example"
            repo.sendCollegeOtp(enrollment, collegeEmail).getOrThrow()
            repo.verifyCollegeOtp(enrollment, collegeEmail, stub.lastOtp(collegeEmail)!!).getOrThrow()
        }
        // associateWith keeps the order of the names; paid names map to the job returned by
        // payment, the rest to the uploaded job.
        val jobs = names.associateWith { name ->
            val job = repo.uploadDocument(context, PickedDocuments.add(name, "application/pdf", PickedDocuments.pdf(2)), name, "application/pdf") { _, _ -> }.getOrThrow()
            // Priced as 2 pages, black and white, A4, single sided, 1 copy, which the tests expect
            // as ₹4.00; payment is sent that server total.
            val price = repo.calculateServerPrice(job.jobToken!!, 2, PrintMode.BW, PaperSize.A4, Sides.SINGLE, 1).getOrThrow()
            if (name in pay) repo.payWithWallet(job.copy(totalPrice = price.totalAmount)).getOrThrow() else job
        }
        Triple(account, jobs, repo)
    }

    fun serverJob(job: PrintJob) = stub.jobs.getValue(job.jobToken!!)
    /**
     * Only this account's jobs, sorted by id, so tests that compare upload order check them in
     * sequence.
     */
    fun serverJobs(account: TestAccount) = stub.account(account.email)!!.let { a -> stub.jobs.values.filter { it.ownerId == a.id }.sortedBy { it.id } }

    fun waitForTag(tag: String, text: String? = null) = compose.waitUntil(15_000) {
        // The second argument searches the unmerged tree, so a tag and text inside a merged node
        // still match; when text is null, the tag alone must match.
        compose.onAllNodes(if (text == null) hasTestTag(tag) else hasTestTag(tag) and hasText(text), true).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * An exact match on the latest toast, not a substring match.
     */
    fun waitForToast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }
    fun waitGone(tag: String) = until { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty() }

    /** Waits for [done] with the main looper running (network results come back on it). */
    fun until(done: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** Taps [opener] (a test tag or a content description) and answers the document picker with [uri], or cancels it. */
    fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri?, opener: String = "upload_browse_button") {
        (if (opener.contains(' ')) compose.onNodeWithContentDescription(opener) else compose.onNodeWithTag(opener)).performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            assertEquals(listOf("application/pdf", "image/*"), request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
            // A cancel returns no data intent; a pick returns the URI as the intent's data.
            shadowOf(activity).receiveResult(request.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, uri?.let { Intent().setData(it) })
        }
    }

    /** From home: uploads [uri] through the picker and goes on to the print options. */
    fun openUpload() {
        // The wallet card shows that home has loaded before Upload Document is tapped.
        waitForTag("home_wallet_card")
        compose.onNodeWithText("Upload Document").performClick()
        waitForTag("upload_browse_button")
    }

    fun uploadFromHome(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        openUpload()
        pick(scenario, uri)
        compose.waitForText("Upload complete")
        // Continue can sit below the fold, so it is scrolled into view before the tap.
        compose.onNodeWithTag("upload_continue_button").performScrollTo().performClick()
        compose.waitForText("Print Configuration")
    }

    /** From the print options: waits for the server's [price] and goes on to the review. */
    fun review(price: String) {
        compose.waitForText(price)
        compose.onNodeWithTag("print_continue_to_review").performScrollTo().performClick()
        // Review counts as open only when its total shows the same price the options screen
        // showed.
        waitForTag("review_total_amount", price)
    }

    /**
     * Scrolls first so options below the fold can be tapped.
     */
    fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
}

/** The home and printing screens, one test per job, through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PrintingScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var flow: PrintingFlow

    @Before
    fun setUp() {
        flow = PrintingFlow(compose)
    }

    @Test
    fun dashboardAfterSignInShowsBalanceActiveCodeAndRecentPrints() {
        // Thesis is paid from the ₹10.00 bonus and Poster is left unpaid, so home should show
        // ₹6.00, one active code and one job of each status.
        val (account, jobs) = flow.student("Thesis.pdf", "Poster.pdf", pay = setOf("Thesis.pdf"))
        val code = flow.serverJob(jobs.getValue("Thesis.pdf")).printCode
        AppTestSupport.launch()

        compose.waitForText("Hello, ${account.name}")
        flow.waitForTag("home_wallet_balance", "₹6.00")
        flow.waitForTag("home_active_code_card")
        compose.onNodeWithText(code).assertExists()
        compose.waitForText("Poster.pdf")
        compose.onNodeWithText("Thesis.pdf").assertExists()
        compose.onNodeWithText("Awaiting Payment").assertExists()
        compose.onNodeWithText("Ready to Print").assertExists()

        // The tab of the screen already shown changes nothing.
        compose.onNodeWithTag("bottom_tab_home").performClick()
        compose.onNodeWithText("Hello, ${account.name}").assertExists()
        // The active code card leads to the Print Jobs list.
        compose.onNodeWithTag("home_active_code_card").performClick()
        compose.waitForText("Print Jobs")
    }

    @Test
    fun uploadTakesAPdfOfSeveralPagesThenAnImage() {
        val account = AppTestSupport.register(signedIn = true)
        val scenario = AppTestSupport.launch()
        flow.openUpload()

        // A cancelled picker leaves the screen as it was.
        flow.pick(scenario, null)
        // After a cancel no document is shown and Continue stays disabled.
        compose.onNodeWithTag("upload_current_doc").assertDoesNotExist()
        compose.onNodeWithTag("upload_continue_button").assertIsNotEnabled()

        flow.pick(scenario, PickedDocuments.add("Lecture notes.pdf", "application/pdf", PickedDocuments.pdf(3)))
        compose.waitForText("Upload complete")
        compose.waitForText("Lecture notes.pdf")
        // The three-page PDF must be counted as 3 pages.
        compose.waitForText("3 pages ·", substring = true)

        // Another file replaces it: an image is one page.
        flow.pick(scenario, PickedDocuments.add("Whiteboard.png", "image/png", PickedDocuments.png), opener = "Edit file")
        compose.waitForText("Whiteboard.png")
        compose.waitForText("1 page · ${PickedDocuments.png.size} B")
        // Both files reach the server: picking again adds a second job rather than replacing the
        // first, listed in upload order.
        val uploaded = flow.serverJobs(account)
        assertEquals(listOf("Lecture notes.pdf" to 3, "Whiteboard.png" to 1), uploaded.map { it.fileName to it.pages })
        assertEquals(listOf("application/pdf", "image/png"), uploaded.map { it.mimeType })

        compose.onNodeWithTag("upload_continue_button").performScrollTo().performClick()
        compose.waitForText("Print Configuration")
        compose.onNodeWithText("Whiteboard.png").assertExists()
        // A one-page image prices at ₹2.00.
        compose.waitForText("₹2.00")
    }

    @Test
    fun changedOptionsArePricedByTheServer() {
        val account = AppTestSupport.register(signedIn = true)
        val scenario = AppTestSupport.launch()
        flow.uploadFromHome(scenario, PickedDocuments.add("Slides.pdf", "application/pdf", PickedDocuments.pdf(3)))
        // Three pages in black and white at ₹2.00 a page give ₹6.00.
        compose.waitForText("₹6.00")

        // Below one copy is ignored.
        compose.onNodeWithContentDescription("Remove copy").performScrollTo().performClick()
        compose.onNodeWithText("1 Copy").assertExists()
        compose.onNodeWithText("₹6.00").assertExists()

        // Each change waits for the server's price: Color brings ₹30.00, A3 ₹60.00 and Double
        // Sided ₹51.00, and a second copy doubles that to ₹102.00.
        flow.click("Color")
        compose.waitForText("₹30.00")
        flow.click("A3")
        compose.waitForText("₹60.00")
        flow.click("Double Sided")
        compose.waitForText("₹51.00")
        compose.onNodeWithContentDescription("Add copy").performScrollTo().performClick()
        compose.waitForText("2 Copies")
        flow.review("₹102.00")
        val job = flow.serverJobs(account).single()
        // The server job keeps the last options and total, so the review matches what was stored.
        assertEquals(listOf<Any>("COLOR", "A3", "DOUBLE", 2, 102.0), listOf(job.printMode, job.paperSize, job.sides, job.copies, job.totalPrice))
        listOf("Color", "A3", "Double Sided", "2").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun walletPaymentAfterTheStudentBonusShowsSuccessAndThePrintCode() {
        // No documents are seeded: the account only claims the ₹10.00 bonus.
        val (account) = flow.student()
        val scenario = AppTestSupport.launch()
        flow.uploadFromHome(scenario, PickedDocuments.add("Report.pdf", "application/pdf", PickedDocuments.pdf(3)))
        flow.review("₹6.00")
        compose.waitForText("Balance ₹10.00")

        // The gateway picked by mistake, then the wallet again: the wallet pays.
        flow.click("Cashfree")
        compose.waitForText("Pay with Cashfree")
        flow.click("PrintBee Wallet")
        compose.waitForText("Pay with Wallet")
        compose.onNodeWithTag("review_pay_button").performScrollTo().performClick()

        compose.waitForText("Payment Successful")
        val job = flow.serverJobs(account).single()
        compose.onNodeWithTag("payment_success_amount").assertTextEquals("₹6.00 paid")
        compose.onNodeWithTag("payment_success_code").assertTextEquals(job.printCode)
        assertEquals(listOf("paid", "WALLET"), listOf(job.paymentStatus, job.paymentMethod))
        val wallet = flow.stub.account(account.email)!!
        // 1000 paise of bonus minus 600 for three pages leaves 400, that is ₹4.00; a wallet
        // payment creates no gateway order.
        assertEquals(400L, wallet.balancePaise)
        assertTrue(flow.stub.orders.values.none { it.userId == wallet.id })

        // Start Printing opens the code screen, and going back must show home with the new balance
        // and the same code.
        compose.onNodeWithText("Start Printing").performClick()
        flow.waitForTag("print_code_text", job.printCode)
        compose.onNodeWithContentDescription("QR code for print code ${job.printCode}").assertExists()
        compose.onNodeWithContentDescription("Go Back").performClick()
        flow.waitForTag("home_wallet_balance", "₹4.00")
        compose.onNodeWithText(job.printCode).assertExists()
    }

    @Test
    fun aShortWalletIsRefusedAndNothingIsCharged() {
        val account = AppTestSupport.register(signedIn = true)
        val scenario = AppTestSupport.launch()
        // Without the bonus the wallet is ₹0.00 and home lists no prints.
        flow.waitForTag("home_wallet_balance", "₹0.00")
        compose.onNodeWithText("No prints yet. Upload a document to get started.").assertExists()
        flow.uploadFromHome(scenario, PickedDocuments.add("Photo.png", "image/png", PickedDocuments.png))
        flow.review("₹2.00")

        val refusal = "Insufficient wallet balance: ₹0.00 available, ₹2.00 needed. Recharge your wallet or pay with Cashfree."
        compose.onNodeWithTag("review_pay_button").performScrollTo().performClick()
        // The refusal names both amounts: ₹0.00 available and ₹2.00 needed.
        flow.waitForTag("review_wallet_refusal", refusal)
        // Turning to the gateway takes the refusal away; back on the wallet it comes again.
        flow.click("Cashfree")
        compose.onNodeWithTag("review_wallet_refusal").assertDoesNotExist()
        flow.click("PrintBee Wallet")
        compose.onNodeWithTag("review_pay_button").performScrollTo().performClick()
        flow.waitForTag("review_wallet_refusal", refusal)

        val job = flow.serverJobs(account).single()
        assertEquals("unpaid", job.paymentStatus)
        // The refused payment leaves the job unpaid and records no transaction.
        assertTrue(flow.stub.account(account.email)!!.transactions.isEmpty())
        flow.click("Recharge Wallet")
        // Recharge Wallet leaves the review, so its total disappears.
        flow.waitGone("review_total_amount")
        compose.onNodeWithText("Recharge Wallet").assertExists()
    }

    @Test
    fun aGatewayPaymentStaysUnconfirmedUntilTheGatewayIsPaid() {
        val account = AppTestSupport.register(signedIn = true)
        val scenario = AppTestSupport.launch()
        flow.uploadFromHome(scenario, PickedDocuments.add("Map.png", "image/png", PickedDocuments.png))
        flow.review("₹2.00")
        flow.click("Cashfree")
        compose.onNodeWithTag("review_pay_button").performScrollTo().performClick()

        // The checkout page of a new gateway order opens in the browser.
        val userId = flow.stub.account(account.email)!!.id
        var opened: Intent? = null
        // (The picker's intent was started before it.)
        flow.until { scenario.onActivity { opened = shadowOf(it).nextStartedActivity }; opened?.action == Intent.ACTION_VIEW }
        val order = flow.stub.orders.values.single { it.userId == userId }
        // The checkout URL ends with this account's only order id, which ties the page to the new
        // order.
        assertTrue(opened!!.dataString!!.endsWith("checkout.php?order_id=${order.orderId}"))

        // Back from the page without paying: the order is checked and is not confirmed.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        flow.waitForToast("Payment not confirmed yet. The order is unpaid.")
        compose.onNodeWithText("Review Order").assertExists()
        assertEquals("unpaid", flow.serverJobs(account).single().paymentStatus)

        // Paid at the gateway: the next return confirms it and shows the code.
        order.status = "PAID"
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Payment Successful")
        val job = flow.serverJobs(account).single()
        assertEquals("CASHFREE", job.paymentMethod)
        compose.onNodeWithTag("payment_success_code").assertTextEquals(job.printCode)
        compose.onNodeWithTag("payment_success_amount").assertTextEquals("₹2.00 paid")
    }

    @Test
    fun aJobOpenedFromMyPrintsShowsItsOwnCode() {
        val (_, jobs) = flow.student("Older.pdf", "Newer.pdf", "Unpaid.pdf", pay = setOf("Older.pdf", "Newer.pdf"))
        val older = jobs.getValue("Older.pdf")
        AppTestSupport.launch()
        flow.waitForTag("home_wallet_card")
        compose.onNodeWithTag("bottom_tab_my_prints").performClick()
        compose.waitForText("Print Jobs")
        flow.waitForTag("print_job_${jobs.getValue("Unpaid.pdf").id}")
        // The two paid jobs read Ready to Print and the unpaid one Awaiting Payment.
        compose.onAllNodesWithText("Ready to Print").fetchSemanticsNodes().size.let { assertEquals(2, it) }
        compose.onNodeWithText("Awaiting Payment").assertExists()

        // The tab of the screen already shown changes nothing.
        compose.onNodeWithTag("bottom_tab_my_prints").performClick()
        compose.onNodeWithText("Print Jobs").assertExists()

        // The older job, not the server's newest code.
        compose.onNodeWithTag("print_job_${older.id}").performClick()
        // The detail must show the code stored for the older job itself.
        flow.waitForTag("print_code_text", flow.serverJob(older).printCode)
        compose.onNodeWithText("Older.pdf").assertExists()
        compose.onNodeWithContentDescription("Go Back").performClick()
        compose.waitForText("Print Jobs")
    }

    @Test
    fun notificationsOpenFromHomeAndLeadOn() {
        val (_, jobs) = flow.student("Essay.pdf", pay = setOf("Essay.pdf"))
        val code = flow.serverJob(jobs.getValue("Essay.pdf")).printCode
        AppTestSupport.launch()
        // Essay paid from the bonus leaves ₹6.00.
        flow.waitForTag("home_wallet_balance", "₹6.00")
        compose.onNodeWithTag("home_notifications_button").performClick()

        compose.waitForText("Active Print Code: $code")
        compose.waitForText("Wallet Balance: ₹6.00")
        compose.onNodeWithText("IEM / UEM Student Bonus Credited").assertExists()
        // Once the bonus is credited, the offer to claim it is gone.
        compose.onNodeWithText("Claim ₹10 IEM & UEM Welcome Bonus").assertDoesNotExist()
        // The last notification sits below the fold, so the list is scrolled to it.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Autonomous Kiosks Online"))

        // The credited bonus leads nowhere.
        compose.onNodeWithTag("notification_item_notif_bonus_claimed").performClick()
        compose.onNodeWithText("Autonomous Kiosks Online").assertExists()
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("notification_item_notif_wallet_balance"))
        // The wallet balance notification opens the screen that shows Available Balance.
        compose.onNodeWithTag("notification_item_notif_wallet_balance").performClick()
        compose.waitForText("Available Balance")
    }
}
