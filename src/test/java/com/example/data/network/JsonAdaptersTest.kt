/*
 * Checks that the lenient Moshi adapters turn loosely typed server JSON into the app's models.
 * Each test queues one JSON answer, makes a service call and reads the parsed body. Numbers may
 * arrive as text, flags as "yes", "1" or 1, and fields under alias names or inside a nested "data"
 * object. Malformed list entries are dropped instead of failing the whole response.
 */
package com.example.data.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.TestServer
import com.example.data.session.PersistentCookieJar
import com.example.data.session.SessionManager
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lenient adapters, reached through ApiClient's own Moshi setup with the server's answer queued. */
@RunWith(RobolectricTestRunner::class)
class JsonAdaptersTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Touching TestServer.baseUrl first makes the test server set its address before ApiClient
     * reads it.
     */
    private val api = TestServer.baseUrl.let { ApiClient(context, SessionManager(context), PersistentCookieJar(context)).apiService }

    private fun answer(json: String) = TestServer.answerNext(
        MockResponse().setHeader("Content-Type", "application/json").setBody(json)
    )

    @Test
    fun userAcceptsAliasesLooseFlagsAndMissingFields() = runBlocking {
        // Worked case: id 42 becomes "42", an empty name becomes "Student", a null mobile becomes
        // "", and "yes", "1" and 1 all read as true. Here is_student_verified "1" wins over
        // student_verified false.
        answer("""{"success":true,"user":{"id":42,"name":"","mobile":null,"email_verified":"yes",
            "is_student_verified":"1","student_verified":false,"bonus_claimed":1,"enrollment":"EN1","college":"First"}}""")
        val user = api.getProfile().body()!!.getConfirmedUser()!!
        assertEquals("42" to "Student", user.id to user.name)
        assertEquals("", user.mobile)
        assertTrue(user.isEmailVerified && user.isStudentVerified && user.hasClaimedBonus)
        assertEquals("EN1" to "First", user.enrollmentNumber to user.collegeName)

        // Here the user sits under "data" rather than "user", "uuid" is taken as the id, and a
        // college_email alone is enough for isStudentVerified.
        answer("""{"data":{"uuid":"u-1","college_email":"a@first-college.example"}}""")
        val bare = api.getProfile().body()!!.getConfirmedUser()!!
        assertEquals("u-1", bare.id)
        assertTrue(bare.isStudentVerified)
    }

    @Test
    fun printJobAcceptsAliasesAndNumbersAsText() = runBlocking {
        // Worked case: pages "3" gives 3, copies "2.9" is cut to 2, amount "12.5" becomes the
        // price 12.5, "completed" maps to "PRINTED", and the unknown object is ignored.
        answer("""{"jobs":[{"id":7,"filename":"notes.pdf","pages":"3","copies":"2.9","amount":"12.5",
            "print_status":"completed","job_token":"abc","unknown":{"x":1}}]}""")
        val job = api.getPrintJobs().body()!!.getItemList().single()
        assertEquals("7" to "notes.pdf", job.id to job.fileName)
        assertEquals(3 to 2, job.effectivePages to job.copies)
        assertEquals(12.5, job.effectivePrice, 0.001)
        assertEquals("PRINTED", job.status)
        assertTrue(job.isPrinted)
        assertEquals("abc", job.jobToken)
    }

    @Test
    fun walletBalanceReadsPaiseTransactionsAndNestedFallback() = runBlocking {
        // Paise become rupees by dividing by 100: 1250 gives 12.5 total, 250 gives 2.5 recharge
        // and 1000 gives 10.0 bonus.
        answer("""{"ok":true,"available_paise":"1250","paid_paise":250,"bonus_paise":1000,"csrf":"tok",
            "has_claimed_bonus":"1","transactions":[
              {"kind":"print_payment","note":"Print payment","paid_delta_paise":-150,"bonus_delta_paise":-50,"created_at":"2024-01-01"},
              42,
              {"title":"Broken","amount":1e999,"note":"x"},
              {"title":"Welcome bonus","amount":"10","is_credit":"yes"}]}""")
        val body = api.getWalletBalance().body()!!
        val wallet = body.toWallet()
        assertEquals(listOf(12.5, 2.5, 10.0), listOf(wallet.displayTotal, wallet.displayRecharge, wallet.displayBonus))
        assertEquals("tok", body.effectiveCsrfToken)
        assertTrue(body.isBonusClaimed)
        // The bare 42 and the entry whose amount 1e999 overflows are dropped, which leaves two
        // transactions in their original order.
        val (debit, credit) = body.transactions
        assertEquals(2, body.transactions.size)
        assertEquals(listOf("print_payment", "Print payment", "2024-01-01"), listOf(debit.type, debit.title, debit.date))
        // The debit's deltas add up to −150 + −50 = −200 paise. That is shown as the amount 2.0
        // with isCredit false.
        assertEquals(2.0, debit.amount, 0.001)
        assertFalse(debit.isCredit)
        assertEquals("Welcome bonus", credit.title)
        // An "amount" without the paise suffix is read as rupees, so "10" gives 10.0, and
        // is_credit "yes" marks it as a credit.
        assertEquals(10.0, credit.amount, 0.001)
        assertTrue(credit.isCredit)

        // With no top-level balance fields, the values come from "data": total_balance "7.5" is
        // taken as rupees and bonus_paise 500 gives 5.0.
        answer("""{"success":true,"data":{"total_balance":"7.5","bonus_paise":500}}""")
        val nested = api.getWalletBalance().body()!!.toWallet()
        assertEquals(7.5 to 5.0, nested.displayTotal to nested.displayBonus)
    }
}
