/*
 * Drives PrintBeeRepository end to end against the stub server, which the shared TestServer front
 * passes requests on to. Tests that need a signed-in account first register a fresh one through
 * the full multi-step sign-up. They read each one-time code from the stub's log instead of an
 * inbox. Cases that need an answer the stub wouldn't give queue a canned response, which serves
 * only the next request. The helpers build on each other: register, then claimBonus to fund the
 * wallet, then paidJob to spend from it.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.TestServer
import com.example.data.model.PaperSize
import com.example.data.model.PrintJob
import com.example.data.model.PrintMode
import com.example.data.model.Sides
import com.example.data.model.User
import com.example.data.network.ApiClient
import com.example.data.session.PersistentCookieJar
import com.example.data.session.SessionManager
import com.example.data.session.SessionState
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The repository against the stand-in server; every test signs up an account of its own. */
@RunWith(RobolectricTestRunner::class)
class PrintBeeRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val stub = TestServer.stub

    /**
     * Bundles one cookie jar, session and repository over the given context. Building a second
     * Stack later acts like an app restart that reads what the first one persisted.
     */
    private class Stack(context: Context) {
        val cookieJar = PersistentCookieJar(context)
        val session = SessionManager(context)
        val repo = PrintBeeRepository(ApiClient(context, session, cookieJar), session)
    }

    /**
     * Reading TestServer.baseUrl first makes the server publish its address before ApiClient is
     * built.
     */
    private val app = TestServer.baseUrl.let { Stack(context) }
    private val repo = app.repo

    /**
     * Twelve hex characters from a random UUID keep e-mails and enrolment numbers distinct between
     * tests.
     */
    private fun unique() = UUID.randomUUID().toString().replace("-", "").take(12)

    /**
     * The steps must run in this order, because each proof returned by a verify call is passed to
     * the steps after it. Every OTP is taken from the stub's log right after it is sent.
     */
    private fun register(): User = runBlocking {
        val email = "s${unique()}@mail.example"
        // Random.nextInt(900_000_000) gives 0 to 899,999,999, so the sum lies between 100,000,000
        // and 999,999,999. With the leading "9" that always makes a ten-digit number.
        val mobile = "9" + (100_000_000 + Random.nextInt(900_000_000))
        val otpId = repo.sendRegistrationEmailOtp(email, "Test Student", mobile).getOrThrow().otpId!!
        val emailProof = repo.verifyRegistrationEmailOtp(email, stub.lastOtp(email)!!, mobile, otpId).getOrThrow()
        repo.sendRegistrationWhatsappOtp(email, mobile, emailProof, otpId, "Test Student").getOrThrow()
        val waProof = repo.verifyRegistrationWhatsappOtp(mobile, stub.lastOtp(mobile)!!, otpId, emailProof, email).getOrThrow()
        repo.completeRegistrationWithProofs("Test Student", email, mobile, otpId, emailProof, waProof, "secret123").getOrThrow()
    }

    /**
     * Sends and confirms a college OTP, then returns the credited bonus amount.
     */
    private suspend fun claimBonus(collegeEmail: String = "${unique()}@first-college.example"): Double {
        val enrollment = "EN-${unique()}"
        repo.sendCollegeOtp(enrollment, collegeEmail).getOrThrow()
        return repo.verifyCollegeOtp(enrollment, collegeEmail, stub.lastOtp(collegeEmail.lowercase())!!).getOrThrow()
    }

    /** Uploads a one-page document, prices it (₹2.00) and pays for it from the wallet. */
    private suspend fun paidJob(): PrintJob {
        // A picked document arrives as a content URI (a file URI needs java.io opened to Robolectric).
        val uri = Uri.parse("content://documents/notes-${unique()}.txt")
        // The shadow content resolver hands these bytes to whoever opens the URI, so the upload
        // reads real content.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { "hello kiosk".byteInputStream() }
        val uploaded = repo.uploadDocument(context, uri, "notes.txt", "text/plain") { _, _ -> }.getOrThrow()
        // The server's total is copied onto the job before paying, so payWithWallet charges the
        // server price and not a local estimate.
        val price = repo.calculateServerPrice(uploaded.jobToken!!, 1, PrintMode.BW, PaperSize.A4, Sides.SINGLE, 1).getOrThrow()
        return repo.payWithWallet(uploaded.copy(totalPrice = price.totalAmount)).getOrThrow()
    }

    private fun json(code: Int, body: String) = TestServer.answerNext(
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
    )

    @Test
    fun errorMessagesAreTakenFromTheServersAnswer() = runBlocking {
        // Nothing is queued here, so the stub itself refuses the unknown account and its message
        // is surfaced unchanged.
        assertEquals("Invalid email/mobile or password.",
            repo.login("nobody-${unique()}@mail.example", "wrong").exceptionOrNull()?.message)

        json(422, """{"message":"Invalid OTP","error":"BAD_REQUEST","code":"E12"}""")
        // The message, error and code fields are joined into one text.
        assertEquals("Invalid OTP (BAD_REQUEST) [Code: E12]", repo.login("a@mail.example", "x").exceptionOrNull()?.message)

        json(409, """{"code":"E9"}""")
        // With only a code and no message, a 409 falls back to a generic conflict text.
        assertEquals("Resource state conflict or already processed.", repo.login("a@mail.example", "x").exceptionOrNull()?.message)

        // No status is set, so the default 200 applies. The HTML title still becomes the failure
        // message.
        TestServer.answerNext(MockResponse().setHeader("Content-Type", "text/html").setBody("<title>Down for upgrade</title>"))
        assertEquals("Down for upgrade", repo.login("a@mail.example", "x").exceptionOrNull()?.message)
    }

    @Test
    fun startupCheckConfirmsALiveSessionAfterRestart() = runBlocking {
        val user = register()
        val restarted = Stack(context)
        // A restarted stack begins in CHECKING until the server has confirmed the stored session.
        assertEquals(SessionState.CHECKING, restarted.session.sessionState.value)

        val result = restarted.repo.validateStartupSessionInBackground()
        assertEquals(user.email, (result as SessionValidationResult.Success).user.email)
        assertTrue(restarted.session.sessionState.value is SessionState.AUTHENTICATED)
        assertTrue(!restarted.session.csrfToken.isNullOrBlank())
    }

    @Test
    fun startupCheckEndsAMissingOrRejectedSession() = runBlocking {
        // A saved user without any auth cookie is treated as signed out, and the user record is
        // cleared.
        app.session.saveSession(User(id = "5", name = "Gone"))
        assertEquals(SessionValidationResult.Unauthenticated, repo.validateStartupSessionInBackground())
        assertFalse(app.session.hasSavedUser())

        app.session.saveSession(User(id = "5", name = "Gone"))
        val url = TestServer.baseUrl.toHttpUrl()
        // An auth cookie the stub doesn't know is rejected in the same way, and the cookie is
        // removed from the jar as well.
        app.cookieJar.saveFromResponse(url, listOf(Cookie.parse(url, "printbee_auth=${"0".repeat(64)}; Path=/")!!))
        assertEquals(SessionValidationResult.Unauthenticated, repo.validateStartupSessionInBackground())
        assertFalse(app.session.hasSavedUser())
        assertFalse(app.cookieJar.hasAuthCookie())
        assertEquals(SessionState.UNAUTHENTICATED, app.session.sessionState.value)
    }

    @Test
    fun startupCheckKeepsTheCachedUserWhileTheServerIsUnreachable() = runBlocking {
        val user = register()
        // The 503 covers only the next request, so only the first validation below sees the
        // outage.
        TestServer.answerNext(MockResponse().setResponseCode(503).setHeader("Content-Type", "text/plain").setBody("Service Unavailable"))

        assertTrue(repo.validateStartupSessionInBackground() is SessionValidationResult.NetworkError)
        // An unreachable server keeps the cached user, the logged-in flag and the cookie, so the
        // app can keep going offline.
        val state = app.session.sessionState.value as SessionState.NETWORK_ERROR
        assertEquals(user.email, state.cachedUser?.email)
        assertTrue(app.session.isLoggedIn.value && app.cookieJar.hasAuthCookie())

        // With the queue empty, the retry reaches the stub and the same session is confirmed.
        assertTrue(repo.validateStartupSessionInBackground() is SessionValidationResult.Success)
    }

    @Test
    fun studentBonusCreditsTheWalletOnceForAnEligibleCollegeEmail() = runBlocking {
        register()
        // A verified student with both claim flags false hasn't claimed the bonus.
        json(200, """{"success":true,"data":{"is_student_verified":true,"college_email":"me@first-college.example",
            "has_claimed_bonus":false,"bonus_claimed":false}}""")
        assertFalse(repo.fetchCollegeStatus().getOrThrow().isBonusClaimed)
        // A wallet answer that sets no claim flag leaves the stored user marked as not having
        // claimed the bonus.
        json(200, """{"ok":true,"available_paise":0,"is_student_verified":true,"college_email":"me@first-college.example"}""")
        repo.fetchWalletBalance().getOrThrow()
        assertFalse(app.session.currentUser.value!!.isBonusClaimed)
        // This address is refused as an IllegalArgumentException, not as a server message.
        assertTrue(repo.sendCollegeOtp("EN-1", "me@gmail.example").exceptionOrNull() is IllegalArgumentException)

        val collegeEmail = "Me.${unique()}@First-College.example"
        // The bonus is 10.0, and the same address comes back lowercased on the user record.
        assertEquals(10.0, claimBonus(collegeEmail), 0.001)
        val wallet = repo.wallet.value
        // The bonus goes only to the bonus part of the wallet, so the recharge stays 0.
        assertEquals(listOf(10.0, 0.0, 10.0), listOf(wallet.displayTotal, wallet.displayRecharge, wallet.displayBonus))
        val user = app.session.currentUser.value!!
        assertTrue(user.isStudentVerified && user.hasClaimedBonus)
        assertEquals(collegeEmail.lowercase(), user.collegeEmail)
        val bonusTx = repo.transactions.value.first()
        assertTrue(bonusTx.isCredit)
        assertEquals(10.0, bonusTx.amount, 0.001)

        assertEquals("The student bonus has already been claimed on this account.",
            repo.sendCollegeOtp("EN-1", "${unique()}@second-college.example").exceptionOrNull()?.message)
    }

    @Test
    fun walletPaymentTakesThePriceAndIssuesAPrintCode() = runBlocking {
        register()
        claimBonus()
        val job = paidJob()

        // The print code is exactly eight digits.
        assertTrue(Regex("^[0-9]{8}$").matches(job.printCode))
        assertTrue(job.isReadyToPrint)
        assertEquals("WALLET", job.paymentMethod)
        val wallet = repo.wallet.value
        // Worked case: the 10.0 bonus minus the 2.00 job leaves 8.0, all of it taken from the
        // bonus.
        assertEquals(listOf(8.0, 0.0, 8.0), listOf(wallet.displayTotal, wallet.displayRecharge, wallet.displayBonus))
        val paymentTx = repo.transactions.value.first()
        assertFalse(paymentTx.isCredit)
        assertEquals(2.0, paymentTx.amount, 0.001)

        // A 100.0 price is more than the 8.0 left, so payment fails with the insufficient-balance
        // message.
        val tooDear = repo.payWithWallet(job.copy(totalPrice = 100.0)).exceptionOrNull()
        assertTrue(tooDear?.message.orEmpty().startsWith("Insufficient wallet balance"))
    }

    @Test
    fun kioskChainCarriesItsTokensFromScanToPrint() = runBlocking {
        register()
        claimBonus()
        val job = paidJob()
        val qr = stub.kioskQrToken

        assertTrue(repo.connectKiosk("not-a-kiosk-token", null).exceptionOrNull() is IllegalArgumentException)
        // Surrounding spaces and capitals are removed from the scanned token, so it matches the
        // kiosk's QR token again.
        val connected = repo.connectKiosk(" ${qr.uppercase()} ", null).getOrThrow()
        val reservation = connected.reservationToken!!
        assertEquals(qr, connected.qrToken)
        // The reservation is a separate 64-character lowercase hex token, never the QR token
        // itself.
        assertTrue(Regex("^[a-f0-9]{64}$").matches(reservation) && reservation != qr)

        // Beginning a code print needs a reservation; a null one fails with
        // IllegalArgumentException.
        assertTrue(repo.beginCodeKiosk(qr, null).exceptionOrNull() is IllegalArgumentException)
        assertEquals("Kiosk reservation expired. Please scan the current QR code on the kiosk.",
            repo.beginCodeKiosk(qr, "0".repeat(64)).exceptionOrNull()?.message)
        // The reservation is accepted in upper case too, so it is compared after lowercasing.
        repo.beginCodeKiosk(qr, reservation.uppercase()).getOrThrow()

        val code = job.printCode
        // The eight-digit code is sent with a hyphen after its fourth digit, and the claim is
        // still accepted.
        val claim = repo.claimKioskPrint(qr, reservation, "${code.take(4)}-${code.drop(4)}").getOrThrow()
        repo.confirmKioskPrint(claim.claimToken!!.uppercase()).getOrThrow()
        // The job reached the stub's print log exactly once and ended in PRINTED.
        assertEquals(1, stub.printLog.count { it == job.jobToken })
        assertEquals("PRINTED", stub.jobs[job.jobToken]!!.status)
    }
}
