/*
 * Checks what SessionManager and PersistentCookieJar keep across instances. Each check writes
 * through one instance and reads through a new one built on the same application context. A pass
 * therefore means the value reached storage and wasn't only held in memory. The checks cover the
 * theme, pending payment and recharge records, the auth cookie's scope, and a saved session that
 * is restored and later expired.
 */
package com.example.data.session

import androidx.test.core.app.ApplicationProvider
import com.example.data.model.User
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    /**
     * Every call builds a fresh manager over the same storage, which mimics a restart.
     */
    private fun newManager() = SessionManager(ApplicationProvider.getApplicationContext())

    @Test
    fun themeChoiceIsKeptAcrossInstances() {
        newManager().saveThemePreference(SessionManager.AppTheme.DARK)
        assertEquals(SessionManager.AppTheme.DARK, newManager().themePreference.value)
    }

    @Test
    fun pendingPaymentIsRecordedUntilCleared() {
        val manager = newManager()
        manager.savePendingCashfreePayment("order_1", "job_1", 42.5)
        val pending = newManager().getPendingCashfreePayment()!!
        assertEquals("order_1" to "job_1", pending.orderId to pending.jobToken)
        assertEquals(42.5, pending.amount, 0.001)
        // Clearing through the first instance is seen by a newly built one.
        manager.clearPendingCashfreePayment()
        assertNull(newManager().getPendingCashfreePayment())

        // A recharge record is kept apart from the print payment and carries both the paid amount
        // and the bonus amount.
        manager.savePendingWalletRecharge("order_rc_1", 1.0, 10.0)
        val recharge = newManager().getPendingWalletRecharge()!!
        assertEquals("order_rc_1", recharge.orderId)
        assertEquals(1.0 to 10.0, recharge.payAmount to recharge.bonusAmount)
        manager.clearPendingWalletRecharge()
        assertNull(newManager().getPendingWalletRecharge())
    }

    @Test
    fun authCookieIsSentOnlyWithinItsOwnScope() {
        val jar = PersistentCookieJar(ApplicationProvider.getApplicationContext())
        val site = "https://app.service-host.example/api/mobile/".toHttpUrl()
        // The cookie is Secure and has no Domain attribute, so OkHttp's rules tie it to HTTPS and
        // to this exact host.
        jar.saveFromResponse(site, listOf(Cookie.parse(site, "printbee_auth=abc; Path=/; Secure; HttpOnly")!!))
        assertEquals(listOf("abc"), jar.loadForRequest(site).map { it.value })
        // The plain-http URL gets nothing because the cookie is Secure. The sibling host gets
        // nothing because the cookie is host-only.
        assertTrue(jar.loadForRequest("http://app.service-host.example/api/mobile/".toHttpUrl()).isEmpty())
        assertTrue(jar.loadForRequest("https://other.service-host.example/api/mobile/".toHttpUrl()).isEmpty())
    }

    @Test
    fun savedSessionIsRestoredUncheckedUntilItExpires() {
        newManager().saveSession(
            User(id = "7", name = "Asha", email = "asha@mail.example", isStudentVerified = true,
                collegeEmail = "asha@first-college.example", hasClaimedBonus = true)
        )
        val restored = newManager()
        // A restored session reads as logged in but stays CHECKING until it is validated.
        assertEquals(SessionState.CHECKING, restored.sessionState.value)
        assertTrue(restored.isLoggedIn.value)
        val user = restored.currentUser.value!!
        assertEquals(listOf("7", "Asha", "asha@mail.example", "asha@first-college.example"),
            listOf(user.id, user.name, user.email, user.collegeEmail))
        assertTrue(user.isStudentVerified && user.hasClaimedBonus)
        // The session token reported here is the saved user's id, "7".
        assertEquals("7", restored.getSessionToken())

        // The expiry is persisted, so a manager built afterwards starts UNAUTHENTICATED with no
        // user or token.
        restored.handleSessionExpired()
        val after = newManager()
        assertEquals(SessionState.UNAUTHENTICATED, after.sessionState.value)
        assertFalse(after.isLoggedIn.value)
        assertNull(after.currentUser.value)
        assertNull(after.getSessionToken())
    }
}
