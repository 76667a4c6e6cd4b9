/*
 * Checks how ApiClient's Retrofit service treats awkward server answers, using the shared test
 * server. HTML and other non-JSON bodies come back as error responses whose body is a JSON object
 * with a readable "message". A 401 ends the saved sign-in only when a protected call gets it, not
 * when a login attempt does. Each case queues a canned answer with TestServer.answerNext, which
 * serves exactly the next request. Calls with nothing queued go on to the stub server.
 */
package com.example.data.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.TestServer
import com.example.data.model.LoginRequest
import com.example.data.model.User
import com.example.data.session.PersistentCookieJar
import com.example.data.session.SessionManager
import com.example.data.session.SessionState
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val session = SessionManager(context)
    /**
     * Reading TestServer.baseUrl first makes TestServer start and set its address as a system
     * property before ApiClient is built and reads it.
     */
    private val api = TestServer.baseUrl.let { ApiClient(context, session, PersistentCookieJar(context)).apiService }

    @Test
    fun htmlAndNonJsonErrorsAreRewrittenAsJsonMessages() = runBlocking {
        // Each call queues one answer, so it shapes only the request that follows.
        fun page(code: Int, type: String, body: String) =
            TestServer.answerNext(MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(body))

        // A 200 HTML page is turned into a 400 whose message is the page title with its spaces
        // trimmed, here "Site Maintenance".
        page(200, "text/html", "<html><head><title> Site Maintenance </title></head><body>back soon</body></html>")
        var response = api.getWalletBalance()
        assertEquals(400, response.code())
        assertEquals("Site Maintenance", JSONObject(response.errorBody()!!.string()).getString("message"))

        // A 500 with a plain-text PHP error keeps its status, but the raw text is replaced by a
        // generic processing message.
        page(500, "text/plain", "PHP Fatal error: Uncaught Error in /var/www/x.php:3")
        response = api.getWalletBalance()
        assertEquals(500, response.code())
        assertEquals("Server processing error. Please try again.", JSONObject(response.errorBody()!!.string()).getString("message"))

        // A 502 keeps its status and gets the unavailable-server message instead of "Bad gateway".
        page(502, "text/plain", "Bad gateway")
        response = api.getWalletBalance()
        assertEquals(502, response.code())
        assertEquals("PrintBee server is temporarily unavailable.", JSONObject(response.errorBody()!!.string()).getString("message"))
    }

    @Test
    fun unauthorizedFromProtectedPathExpiresSessionButFailedLoginDoesNot() = runBlocking {
        session.saveSession(User(id = "99", name = "Asha", email = "asha@mail.example"))

        // The stand-in answers 401 to a wrong password and to a wallet call without its cookie.
        assertEquals(401, api.login(LoginRequest(email = "nobody@mail.example", password = "wrong")).code())
        // The 401 from the failed login left both the in-memory flag and the stored user in place.
        assertTrue(session.isLoggedIn.value)
        assertTrue(session.hasSavedUser())

        session.savePendingCashfreePayment("order_1", "job_1", 42.5)
        session.saveThemePreference(SessionManager.AppTheme.DARK)
        // No auth cookie is held, so the stub server answers this wallet call with 401, and this
        // time the session expires.
        assertEquals(401, api.getWalletBalance().code())
        // The expiry ends the sign-in only: the pending payment and the theme stay.
        assertEquals("order_1", SessionManager(context).getPendingCashfreePayment()?.orderId)
        assertEquals(SessionManager.AppTheme.DARK, SessionManager(context).themePreference.value)
        // The same instance's flows reflect the expiry at once; the fresh instances above read
        // what was persisted.
        assertFalse(session.isLoggedIn.value)
        assertFalse(session.hasSavedUser())
        assertEquals(SessionState.UNAUTHENTICATED, session.sessionState.value)
    }
}
