package com.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.data.model.PaperSize
import com.example.data.model.PrintMode
import com.example.data.model.Sides
import com.example.data.session.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Links into the app, delivered as the system does (a VIEW intent resolved through the manifest's
 * filters, at launch or to the running activity): kiosk QR links and returns from payment pages.
 */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val stub = TestServer.stub
    private var account: TestAccount? = null

    @After
    fun releaseKiosk() {
        // The stand-in's one kiosk is shared by the run: no test may leave it reserved.
        val id = account?.let { stub.account(it.email)?.id } ?: return
        stub.kiosks.values.filter { it.reservedBy == id }.forEach { it.reservedBy = null; it.reservationToken = null }
    }

    private fun linkIntent(link: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = context.packageManager.resolveActivity(intent, 0)?.activityInfo
        assertEquals(MainActivity::class.java.name, target?.name)
        return intent.setClassName(target!!.packageName, target.name)
    }

    private fun launchWith(link: String): ActivityScenario<MainActivity> {
        TestServer.baseUrl
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        return ActivityScenario.launch(linkIntent(link))
    }

    /** The link reaches the running activity (it is single-top), as a second tap on a link does. */
    private fun ActivityScenario<MainActivity>.deliver(link: String) = onActivity {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, linkIntent(link))
    }

    /** A signed-in account with a priced, unpaid one-page job and the gateway order made for it. */
    private fun orderedJob(): Pair<String, String> = runBlocking {
        account = AppTestSupport.register(signedIn = true)
        val repo = AppTestSupport.repository()
        val uri = Uri.parse("content://documents/link-${AppTestSupport.unique()}.txt")
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { "hello link".byteInputStream() }
        val uploaded = repo.uploadDocument(context, uri, "link.txt", "text/plain") { _, _ -> }.getOrThrow()
        val price = repo.calculateServerPrice(uploaded.jobToken!!, 1, PrintMode.BW, PaperSize.A4, Sides.SINGLE, 1).getOrThrow()
        val order = repo.createCashfreePrintOrder(uploaded.copy(totalPrice = price.totalAmount)).getOrThrow()
        // Only the link may verify it here: the record for the resume check goes.
        SessionManager(context).clearPendingCashfreePayment()
        order.orderId to uploaded.jobToken!!
    }

    private fun noText(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

    /** Toasts come from the main looper, which only a check on nodes runs: it runs here too. */
    private fun waitForToasts(count: Int, text: String) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.shownToastCount() >= count && ShadowToast.getTextOfLatestToast()?.contains(text) == true
    }

    @Test
    fun kioskLinkConnectsAndAPaidReturnReachesSuccess() {
        val (orderId, jobToken) = orderedJob()
        stub.orders[orderId]!!.status = "PAID"
        val qr = stub.kioskQrToken
        // The token in capitals and a malformed reservation token (dropped) still connect.
        val scenario = launchWith("https://kiosk-portal.example/connect/?token=${qr.uppercase()}&r=not-a-token")
        compose.waitForText("Connected to Demo kiosk")
        assertEquals(stub.account(account!!.email)!!.id, stub.kiosks[qr]!!.reservedBy)

        scenario.deliver("printbee://payment-return?order_id=$orderId&job=$jobToken")
        compose.waitForText("Payment Successful")
        assertTrue(stub.jobs[jobToken]!!.isPaid)
        compose.onNodeWithTag("payment_success_code").assertTextEquals(stub.jobs[jobToken]!!.printCode)
    }

    @Test
    fun malformedKioskTokenIsIgnored() {
        account = AppTestSupport.register(signedIn = true)
        launchWith("https://kiosk-portal.example/connect/?token=${stub.kioskQrToken.dropLast(1)}g")
        compose.waitForText("Hello, ${account!!.name}", substring = true)
        compose.waitForIdle()
        assertTrue(noText("Connected to"))
        // Not even tried: no request, so no error message either.
        assertEquals(0, ShadowToast.shownToastCount())
        assertNull(stub.kiosks.values.single().reservedBy)
    }

    @Test
    fun unpaidReturnsCreditNothing() {
        val (orderId, jobToken) = orderedJob()
        val rechargeOrderId = runBlocking { AppTestSupport.repository().createCashfreeRechargeOrder(2, 20.0).getOrThrow().orderId }
        SessionManager(context).clearPendingWalletRecharge()
        val wallet = stub.account(account!!.email)!!

        val scenario = launchWith("printbee://payment-return?order_id=$orderId&job=$jobToken")
        waitForToasts(1, "Payment not confirmed")
        scenario.deliver("printbee://wallet-recharge-return?order_id=$rechargeOrderId")

        assertTrue(noText("Payment Successful"))
        assertFalse(stub.jobs[jobToken]!!.isPaid)
        assertEquals("", stub.jobs[jobToken]!!.printCode)
        assertEquals(listOf(0L, 0L), listOf(wallet.paidPaise, wallet.bonusPaise))
        assertTrue(wallet.transactions.isEmpty())
    }

    @Test
    fun stalePendingPaymentIsNotChecked() {
        val (orderId, jobToken) = orderedJob()
        stub.orders[orderId]!!.status = "PAID"
        val prefs = context.getSharedPreferences("printbee_session_prefs", Context.MODE_PRIVATE)
        fun recordPending(minutesAgo: Long) {
            SessionManager(context).savePendingCashfreePayment(orderId, jobToken, 2.0)
            prefs.edit().putLong("pending_cashfree_timestamp", System.currentTimeMillis() - minutesAgo * 60_000).commit()
        }

        recordPending(minutesAgo = 31)
        val scenario = AppTestSupport.launch()
        compose.waitForText("Hello, ${account!!.name}", substring = true)
        compose.waitForIdle()
        assertFalse(stub.jobs[jobToken]!!.isPaid)
        assertTrue(noText("Payment Successful"))

        // The same record within the 30 minutes is checked when the app resumes.
        recordPending(minutesAgo = 29)
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Payment Successful")
        assertTrue(stub.jobs[jobToken]!!.isPaid)
    }
}
