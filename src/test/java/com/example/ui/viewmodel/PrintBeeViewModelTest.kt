package com.example.ui.viewmodel

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.TestServer
import com.example.data.model.PrintMode
import com.example.data.model.Sides
import com.example.data.model.User
import com.example.data.network.ApiClient
import com.example.data.repository.PrintBeeRepository
import com.example.data.session.PersistentCookieJar
import com.example.data.session.SessionManager
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The view model's rules over the real repository and the stand-in server. Cooldowns count down on
 * the paused main looper, so they move only when a test advances its clock.
 */
@RunWith(RobolectricTestRunner::class)
class PrintBeeViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val stub = TestServer.stub
    private val session = TestServer.baseUrl.let { SessionManager(context) }
    private val repo = PrintBeeRepository(ApiClient(context, session, PersistentCookieJar(context)), session)
    // Built while signed out, so no dashboard refresh is in flight when a test queues an answer.
    private val vm = PrintBeeViewModel(repo, session)

    private fun unique() = UUID.randomUUID().toString().replace("-", "").take(12)
    private fun newMobile() = "9" + (100_000_000 + Random.nextInt(900_000_000))
    private fun message() = vm.uiMessage.value?.text

    /** Runs the main looper until [done] holds, without moving its clock. */
    private fun until(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for $what; message: ${message()}")
            Thread.sleep(10)
        }
    }

    /** Clears the message, runs [action], and waits for the message it leaves. */
    private fun answerOf(action: () -> Unit): String {
        vm.clearUiMessage()
        action()
        until("a message") { vm.uiMessage.value != null }
        return message()!!
    }

    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun json(body: String) = TestServer.answerNext(
        MockResponse().setHeader("Content-Type", "application/json").setBody(body)
    )

    private fun registerThroughRepository(): User = runBlocking {
        val email = "s${unique()}@mail.example"
        val mobile = newMobile()
        val otpId = repo.sendRegistrationEmailOtp(email, "Test Student", mobile).getOrThrow().otpId!!
        val emailProof = repo.verifyRegistrationEmailOtp(email, stub.lastOtp(email)!!, mobile, otpId).getOrThrow()
        repo.sendRegistrationWhatsappOtp(email, mobile, emailProof, otpId, "Test Student").getOrThrow()
        val waProof = repo.verifyRegistrationWhatsappOtp(mobile, stub.lastOtp(mobile)!!, otpId, emailProof, email).getOrThrow()
        repo.completeRegistrationWithProofs("Test Student", email, mobile, otpId, emailProof, waProof, "secret123").getOrThrow()
    }

    @Test
    fun registrationAdvancesAStepOnlyWhenTheServerAcceptsIt() {
        val email = "r${unique()}@mail.example"
        val mobile = newMobile()

        // Step 1: a formatted Indian number is normalised before it is sent.
        answerOf { vm.sendRegistrationEmailOtp(" Test Student ", "+91 ${mobile.take(5)} ${mobile.drop(5)}", email.uppercase()) }
        assertEquals(2, vm.registrationStep.value)
        assertEquals(mobile, vm.regMobile.value)
        assertEquals(email, vm.regEmail.value)

        // Step 2: a wrong code keeps the step; the right one sends the mobile code and moves on.
        assertTrue(answerOf { vm.verifyRegistrationEmailOtp(wrong(stub.lastOtp(email)!!)) }.startsWith("Invalid OTP"))
        assertEquals(2, vm.registrationStep.value)
        answerOf { vm.verifyRegistrationEmailOtp(" ${stub.lastOtp(email)} ") }
        assertEquals(3, vm.registrationStep.value)
        assertTrue(stub.lastOtp(mobile) != null)

        // Step 3.
        assertEquals("WhatsApp verified! Set your account password.",
            answerOf { vm.verifyRegistrationWhatsappOtp(stub.lastOtp(mobile)!!) {} })
        assertEquals(4, vm.registrationStep.value)

        // Step 4: passwords are checked here, before any account is made.
        var registered: User? = null
        vm.clearUiMessage()
        vm.completeRegistration("abc12", "abc12") { registered = it }
        assertEquals("Password must be at least 6 characters.", message())
        vm.completeRegistration("secret123", "secret124") { registered = it }
        assertEquals("Passwords do not match.", message())
        assertEquals(4, vm.registrationStep.value)

        vm.completeRegistration("secret123", "secret123") { registered = it }
        until("registration") { registered != null }
        assertEquals(email, registered!!.email)
        assertEquals(mobile, stub.account(email)!!.mobile)
        // A finished registration starts the next one from scratch.
        assertEquals(listOf(1, 0, 0), listOf(vm.registrationStep.value, vm.emailCooldownSec.value, vm.whatsappCooldownSec.value))
        assertEquals("", vm.regEmail.value)
    }

    @Test
    fun inputIsCheckedBeforeAnyRequestIsMade() {
        val email = "c${unique()}@mail.example"
        val badInput = "Please enter your name, a valid 10-digit Indian mobile number, and your email address."
        // Each check answers at once (no looper run), so the server was never asked.
        // Too short, outside the 6-9 range Indian mobiles start with, and an e-mail without "@".
        for ((mobile, mail) in listOf("98765" to email, "5876543210" to email, newMobile() to "no-at-sign")) {
            vm.clearUiMessage()
            vm.sendRegistrationEmailOtp("Test Student", mobile, mail)
            assertEquals("$mobile / $mail", badInput, message())
        }
        assertEquals(1, vm.registrationStep.value)

        vm.verifyRegistrationEmailOtp(" 12345 ")
        assertEquals("Please enter the 6-digit email OTP.", message())
        vm.verifyRegistrationWhatsappOtp("1234567") {}
        assertEquals("Please enter the 6-digit WhatsApp OTP.", message())

        // Matching passwords without the OTP steps behind them send the user back to the e-mail step.
        vm.setRegistrationStep(4)
        vm.completeRegistration("secret123", "secret123") { fail("registered without verification") }
        assertEquals("Registration OTP record ID is missing. Please restart OTP verification.", message())
        assertEquals(2, vm.registrationStep.value)
    }

    @Test
    fun resendsWaitOutTheirCooldowns() {
        val email = "w${unique()}@mail.example"
        val mobile = newMobile()
        answerOf { vm.sendRegistrationEmailOtp("Test Student", mobile, email) }
        val firstOtp = stub.lastOtp(email)
        assertEquals(stub.otpCooldownSeconds, vm.emailCooldownSec.value)

        // Neither a resend nor a new send goes out while the countdown runs.
        vm.resendRegistrationEmailOtp()
        assertEquals("Please wait 30s before resending email OTP.", message())
        vm.sendRegistrationEmailOtp("Test Student", mobile, email)
        assertEquals("Please wait 30s before requesting a new email OTP.", message())
        advance(10)
        assertEquals(20, vm.emailCooldownSec.value)
        advance(20)
        assertEquals(0, vm.emailCooldownSec.value)

        // Once it ends the resend reaches the server, and its resend_after starts the next countdown.
        json("""{"status":"success","success":true,"data":{"otp_id":4242,"resend_after":45}}""")
        assertEquals("A fresh OTP has been sent to $email.", answerOf { vm.resendRegistrationEmailOtp() })
        assertEquals(4242, vm.regEmailOtpId.value)
        assertEquals(45, vm.emailCooldownSec.value)
        advance(10)
        assertEquals(35, vm.emailCooldownSec.value)

        // The mobile code has a countdown of its own, started when the e-mail is verified.
        answerOf { vm.verifyRegistrationEmailOtp(firstOtp!!) }
        assertEquals(3, vm.registrationStep.value)
        assertEquals(stub.otpCooldownSeconds, vm.whatsappCooldownSec.value)
        vm.resendRegistrationWhatsappOtp()
        assertEquals("Please wait 30s before resending WhatsApp OTP.", message())
        advance(30)
        assertEquals(0, vm.whatsappCooldownSec.value)
        json("""{"status":"success","success":true,"data":{"otp_id":77,"channel":"whatsapp"}}""")
        assertEquals("Fresh 6-digit OTP sent via WhatsApp to $mobile.", answerOf { vm.resendRegistrationWhatsappOtp() })
        assertEquals(77, vm.regWhatsappOtpId.value)
        assertEquals(60, vm.whatsappCooldownSec.value)
    }

    @Test
    fun changingAnOptionRepricesTheDocumentAtTheServer() {
        vm.updatePrintConfig(printMode = PrintMode.COLOR)
        assertEquals("Upload a document with a valid server job token before pricing.", message())
        assertNull(vm.priceSummary.value)

        registerThroughRepository()
        val uri = Uri.parse("content://documents/notes-${unique()}.txt")
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { "hello kiosk".byteInputStream() }
        vm.uploadDocument(context, uri, "notes.txt", "text/plain") {}
        until("the first price") { vm.priceSummary.value != null }
        // Colour was chosen before the upload, so the first price is already for colour (₹10 a page).
        assertEquals(10.0, vm.priceSummary.value!!.totalAmount, 0.001)

        // A change drops the old price at once, so nothing can be paid at it, and copies stay within 1..20.
        vm.updatePrintConfig(printMode = PrintMode.BW, copies = 50)
        assertNull(vm.priceSummary.value)
        vm.payWithWallet { fail("paid without a price") }
        assertEquals("Wait for a valid server price before payment.", message())
        until("the new price") { vm.priceSummary.value != null }
        assertEquals(40.0, vm.priceSummary.value!!.totalAmount, 0.001)
        val job = vm.serverJob.value!!
        assertEquals(listOf<Any>("BW", 20, 40.0), listOf(job.printMode, job.copies, job.totalPrice))

        // Only the latest choice counts: a slow answer to the superseded request never lands.
        TestServer.answerNext(MockResponse().setHeader("Content-Type", "application/json").setBodyDelay(1500, TimeUnit.MILLISECONDS)
            .setBody("""{"status":"success","success":true,"data":{"total_amount":99.0,"price_per_page":99.0}}"""))
        vm.updatePrintConfig(sides = Sides.DOUBLE)
        Thread.sleep(300)
        vm.updatePrintConfig(copies = 1)
        until("the latest price") { vm.priceSummary.value != null }
        Thread.sleep(2_000)
        until("the looper") { true }
        assertEquals(1.7, vm.priceSummary.value!!.totalAmount, 0.001)
        assertEquals(listOf<Any>("DOUBLE", 1, 1.7), vm.serverJob.value!!.let { listOf(it.sides, it.copies, it.totalPrice) })
    }

    @Test
    fun collegeBonusMovesFromDetailsToCodeToDone() {
        registerThroughRepository()
        val enrollment = "2023" + (1_000_000_000L + Random.nextLong(8_999_999_999L))

        // Step 1 checks the enrollment number and the college domain before asking the server.
        vm.setCollegeInputs(enrollment.drop(1), "me@first-college.example")
        vm.sendCollegeOtp()
        assertEquals("College enrollment number must be exactly 14 digits.", message())
        vm.setCollegeInputs(enrollment, "me@gmail.example")
        vm.sendCollegeOtp()
        assertEquals("Please enter your official @first-college.example or @second-college.example college email.", message())
        assertEquals(1, vm.collegeBonusStep.value)

        val collegeEmail = "Me.${unique()}@First-College.example"
        answerOf { vm.setCollegeInputs(" $enrollment ", " $collegeEmail "); vm.sendCollegeOtp() }
        assertEquals(2, vm.collegeBonusStep.value)

        // Step 2: a wrong code keeps the step; the right one credits the bonus.
        val otp = stub.lastOtp(collegeEmail)!!
        vm.setCollegeOtp(wrong(otp))
        assertTrue(answerOf { vm.verifyCollegeOtp() }.startsWith("Invalid OTP"))
        assertEquals(2, vm.collegeBonusStep.value)
        vm.setCollegeOtp(otp)
        assertEquals("Congratulations! ₹10.0 Student Welcome Bonus credited!", answerOf { vm.verifyCollegeOtp() })
        assertEquals(3, vm.collegeBonusStep.value)

        // Starting again is allowed, but the server refuses a second bonus and the flow stays at step 1.
        vm.resetCollegeBonusFlow()
        vm.setCollegeInputs(enrollment, "${unique()}@second-college.example")
        assertEquals("The student bonus has already been claimed on this account.", answerOf { vm.sendCollegeOtp() })
        assertEquals(1, vm.collegeBonusStep.value)
    }

    /** A six-digit code that differs from [otp]. */
    private fun wrong(otp: String) = otp.map { if (it == '9') '0' else it + 1 }.joinToString("")
}
