package com.example

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.network.ApiClient
import com.example.data.repository.PrintBeeRepository
import com.example.data.session.PersistentCookieJar
import com.example.data.session.SessionManager
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric

/** An account at the stand-in server, signed up through the app's own repository. */
data class TestAccount(val name: String, val email: String, val mobile: String, val password: String)

object AppTestSupport {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    fun unique() = UUID.randomUUID().toString().replace("-", "").take(12)

    /** The app's objects as MainActivity.onCreate builds them, over the app's own preferences. */
    fun repository() = TestServer.baseUrl.let {
        val cookieJar = PersistentCookieJar(context)
        val session = SessionManager(context)
        PrintBeeRepository(ApiClient(context, session, cookieJar), session)
    }

    /**
     * Registers a new account with the codes from the server's log. With [signedIn] its session
     * stays saved, so the app starts signed in; else it is logged out again.
     */
    fun register(signedIn: Boolean): TestAccount = runBlocking {
        val repo = repository()
        val stub = TestServer.stub
        val account = TestAccount("Test Student", "s${unique()}@mail.example", "9" + (100_000_000 + Random.nextInt(900_000_000)), "secret123")
        val otpId = repo.sendRegistrationEmailOtp(account.email, account.name, account.mobile).getOrThrow().otpId!!
        val emailProof = repo.verifyRegistrationEmailOtp(account.email, stub.lastOtp(account.email)!!, account.mobile, otpId).getOrThrow()
        repo.sendRegistrationWhatsappOtp(account.email, account.mobile, emailProof, otpId, account.name).getOrThrow()
        val waProof = repo.verifyRegistrationWhatsappOtp(account.mobile, stub.lastOtp(account.mobile)!!, otpId, emailProof, account.email).getOrThrow()
        repo.completeRegistrationWithProofs(account.name, account.email, account.mobile, otpId, emailProof, waProof, account.password).getOrThrow()
        if (!signedIn) repo.logout()
        account
    }

    /** Starts the app as the launcher does (with the process lifecycle that the app lock watches). */
    fun launch(): ActivityScenario<MainActivity> {
        TestServer.baseUrl
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        ProcessLifecycleOwner.get()
        return ActivityScenario.launch(MainActivity::class.java)
    }
}

/** Waits (with the main looper and the compose clock running) until a node shows [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
