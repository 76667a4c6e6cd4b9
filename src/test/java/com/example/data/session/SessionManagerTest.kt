package com.example.data.session

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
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
        manager.clearPendingCashfreePayment()
        assertNull(newManager().getPendingCashfreePayment())
    }
}
