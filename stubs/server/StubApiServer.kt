/*
 * Stand-in for the app's HTTP API (the endpoints of data/network/PrintBeeApiService.kt under
 * /api/mobile/), for tests and the start command. It listens on 127.0.0.1 only and does the work in
 * memory: accounts, `printbee_auth` cookie sessions, CSRF tokens, OTPs (random per request, printed
 * to System.out and readable with lastOtp), wallet, student bonus, documents, prices, print jobs and
 * kiosks. The payment gateway (Cashfree) is billing: its orders stay unpaid; only test code may set
 * an order's `status` to "PAID", and the stand-in then applies that payment when asked about it.
 */
package com.example.stub

import com.example.data.network.ApiConfig
import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

class StubApiServer(private val port: Int = 0, val otpCooldownSeconds: Int = 30) {

    class Account(val id: Int, val uuid: String, var name: String, val email: String, val mobile: String, internal var passwordHash: String) {
        var walletActivated = false
        var paidPaise = 0L
        var bonusPaise = 0L
        var studentVerified = false
        var collegeEmail: String? = null
        var enrollmentNumber: String? = null
        var collegeName: String? = null
        var bonusClaimedAt: String? = null
        val transactions = CopyOnWriteArrayList<Transaction>()
        val balancePaise: Long get() = paidPaise + bonusPaise
    }

    class Transaction(val id: Int, val type: String, val title: String, val paidDeltaPaise: Long, val bonusDeltaPaise: Long, val referenceId: String?, val createdAt: String)

    class Job(val id: Int, val token: String, val ownerId: Int, val fileName: String, val mimeType: String, val bytes: ByteArray, val pages: Int, val createdAt: String) {
        var processed = false
        var priced = false
        var printMode = "BW"
        var paperSize = "A4"
        var sides = "SINGLE"
        var copies = 1
        var pricePerPage = 0.0
        var totalPrice = 0.0
        var paymentStatus = "unpaid"
        var paymentMethod = ""
        var status = "PENDING_CONFIGURATION"
        var printStatus = "pending"
        var printCode = ""
        var paidAt: String? = null
        var kioskName = "Any kiosk"
        val isPaid: Boolean get() = paymentStatus == "paid"
        val isPrinted: Boolean get() = status == "PRINTED"
    }

    /** A gateway order. [status] stays "ACTIVE" (unpaid) unless test code sets it to "PAID". */
    class Order(val orderId: String, val purpose: String, val userId: Int, val amountPaise: Long, val bonusPaise: Long, val jobToken: String?, val paymentSessionId: String) {
        @Volatile var status: String = "ACTIVE"
        internal var settled = false
        val isPaid: Boolean get() = status.equals("PAID", ignoreCase = true)
    }

    class Kiosk(val id: Int, val code: String, val name: String, val location: String, val qrToken: String) {
        internal var reservationToken: String? = null
        internal var reservedBy: Int? = null
        internal var reservedUntil = 0L
        internal var stage = "idle"
    }

    private class Claim(val id: Int, val token: String, val kiosk: Kiosk, val jobToken: String, val userId: Int, val expiresAt: Long) {
        var confirmed = false
    }

    private class Session(val userId: Int, val csrf: String)
    private class Otp(val id: Int, val code: String, val sentAt: Long, val expiresAt: Long, val owner: Int?) {
        var attemptsLeft = 5
    }
    private class Offer(val id: Long, val title: String, val payPaise: Long, val bonusPaise: Long, val tag: String, val popular: Boolean)
    private class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray)
    private class Reply(val code: Int, val body: Map<String, Any?>, val setCookie: String? = null, val html: String? = null)
    private class ApiError(val code: Int, override val message: String, val extra: Map<String, Any?> = emptyMap()) : Exception(message)

    private inner class Req(val fields: Map<String, Any?>, val files: List<Part>, val form: Boolean, val authToken: String?) {
        /** The first non-blank value among [keys]; whole JSON numbers come back without ".0". */
        fun s(vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
            when (val v = fields[key]) {
                null -> null
                is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
                else -> v.toString()
            }?.trim()?.takeIf { it.isNotEmpty() }
        }
        val session: Session? get() = authToken?.let { sessions[it] }
        fun user(): Account = session?.let { accounts[it.userId] }
            ?: throw ApiError(401, "Authentication required. Please log in.")
        /** Requests that post a csrf field (form posts, wallet-pay) must carry the session's token. */
        fun requireCsrf() {
            if (s("csrf", "csrf_token") != session?.csrf) throw ApiError(403, "Invalid or missing CSRF token.")
        }
        fun requireCsrfIfForm() { if (form) requireCsrf() }
    }

    // ─── State (tests may read it; orders' status may be set by tests) ────────────────────────────
    private val lock = Any()
    private val rnd = SecureRandom()
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    val accounts: MutableMap<Int, Account> = ConcurrentHashMap()
    val jobs: MutableMap<String, Job> = ConcurrentHashMap()
    val orders: MutableMap<String, Order> = ConcurrentHashMap()
    val kiosks: MutableMap<String, Kiosk> = ConcurrentHashMap()
    /** Job tokens in the order the kiosks printed them; a job appears once per real print. */
    val printLog: MutableList<String> = CopyOnWriteArrayList()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val otps = HashMap<String, Otp>()
    private val lastOtps = ConcurrentHashMap<String, String>()
    private val emailProofs = HashMap<String, Pair<String, Long>>()
    private val whatsappProofs = HashMap<String, Pair<String, Long>>()
    private val claims = HashMap<String, Claim>()
    private var seq = 0
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    private val offers = listOf(
        Offer(1, "Pay ₹1, get ₹11", 100, 1000, "BEST OFFER", false),
        Offer(2, "Popular ₹20 Top-up", 2000, 0, "POPULAR", true),
        Offer(3, "Extra Value ₹50", 5000, 0, "EXTRA VALUE", false),
        Offer(4, "Best Deal ₹100", 10000, 0, "BEST DEAL", false)
    )

    init {
        val qr = hex64()
        kiosks[qr] = Kiosk(1, "KIOSK-001", "Demo kiosk", "1 Example Road, Sample City", qr)
    }

    val baseUrl: String
        get() = "http://127.0.0.1:${server?.address?.port ?: error("StubApiServer is not started")}/api/mobile/"

    /** The QR token shown by the demo kiosk. */
    val kioskQrToken: String get() = kiosks.values.first().qrToken

    fun start(): StubApiServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-api").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = pool
        println("[stub] API listening at $baseUrl")
        kiosks.values.forEach { println("[stub] kiosk ${it.code} QR token: ${it.qrToken}") }
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** The latest OTP sent to an e-mail address or mobile number (any purpose), or null. */
    fun lastOtp(target: String): String? =
        lastOtps[target.trim().lowercase()] ?: lastOtps[normalizeMobile(target)]

    fun account(emailOrMobile: String): Account? = findAccount(emailOrMobile)

    // ─── HTTP plumbing ──────────────────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        try {
            val reply = try {
                dispatch(ex)
            } catch (e: ApiError) {
                Reply(e.code, m("status" to "error", "success" to false, "message" to e.message) + e.extra)
            } catch (e: Exception) {
                Reply(500, m("status" to "error", "success" to false, "message" to "Stand-in server error: ${e.message}"))
            }
            val bytes: ByteArray
            if (reply.html != null) {
                ex.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
                bytes = reply.html.toByteArray()
            } else {
                ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                bytes = json.toJson(reply.body).toByteArray()
            }
            reply.setCookie?.let { ex.responseHeaders.add("Set-Cookie", it) }
            ex.sendResponseHeaders(reply.code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        } finally {
            ex.close()
        }
    }

    private fun dispatch(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        if (!path.startsWith("/api/mobile/")) throw ApiError(404, "Not found.")
        val route = path.removePrefix("/api/mobile/")
        val contentType = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = ex.requestBody.readBytes()
        val fields = LinkedHashMap<String, Any?>(parseForm(ex.requestURI.rawQuery))
        var files = emptyList<Part>()
        val form = contentType.startsWith("application/x-www-form-urlencoded", ignoreCase = true)
        when {
            contentType.startsWith("multipart/form-data", ignoreCase = true) -> {
                files = parseMultipart(body, contentType)
                files.filter { it.fileName == null }.forEach { fields[it.name] = String(it.bytes) }
            }
            form -> fields.putAll(parseForm(String(body)))
            body.isNotEmpty() -> {
                val text = String(body).trim()
                if (text.startsWith("{")) {
                    @Suppress("UNCHECKED_CAST")
                    (runCatching { json.fromJson(text) }.getOrNull() as? Map<String, Any?>)?.let { fields.putAll(it) }
                        ?: throw ApiError(400, "Malformed JSON body.")
                }
            }
        }
        val cookie = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim() }.firstOrNull { it.startsWith("printbee_auth=") }?.substringAfter('=')
        val req = Req(fields, files, form, cookie)
        val handler = routes[route] ?: throw ApiError(404, "Endpoint not found: $route")
        return synchronized(lock) { handler(req) }
    }

    private val routes: Map<String, (Req) -> Reply> = mapOf(
        "auth/send-otp.php" to ::sendEmailOtp,
        "auth/verify-otp.php" to ::verifyEmailOtp,
        "auth/send-whatsapp-otp.php" to ::sendWhatsappOtp,
        "auth/verify-whatsapp-otp.php" to ::verifyWhatsappOtp,
        "auth/register.php" to ::register,
        "auth/login.php" to ::login,
        "auth/me.php" to ::me,
        "auth/logout.php" to ::logout,
        "auth/forgot-password.php" to ::forgotPassword,
        "auth/verify-reset-otp.php" to ::verifyResetOtp,
        "auth/reset-password.php" to ::resetPassword,
        "wallet-csrf.php" to ::walletCsrf,
        "wallet-offers.php" to ::walletOffers,
        "wallet-balance.php" to ::walletBalance,
        "wallet-transactions.php" to ::walletTransactions,
        "wallet-activate.php" to ::walletActivate,
        "wallet-recharge-create.php" to ::rechargeCreate,
        "wallet-recharge-verify.php" to ::rechargeVerify,
        "wallet-pay.php" to ::walletPay,
        "payment-create.php" to ::paymentCreate,
        "payment-verify.php" to ::paymentVerify,
        "cashfree-launch.php" to ::cashfreeLaunch,
        "cashfree-status.php" to ::cashfreeStatus,
        "checkout.php" to ::checkoutPage,
        "college-status.php" to ::collegeStatus,
        "college-otp-send.php" to ::collegeOtpSend,
        "college-otp-verify.php" to ::collegeOtpVerify,
        "upload.php" to ::upload,
        "process.php" to ::process,
        "price.php" to ::price,
        "jobs/list.php" to ::jobList,
        "print-code.php" to ::printCode,
        "jobs/active.php" to ::activeJob,
        "jobs/active-code.php" to ::activeJob,
        "kiosk/validate.php" to ::kioskValidate,
        "kiosk/connect.php" to ::kioskConnect,
        "kiosk/begin-code.php" to ::kioskBeginCode,
        "claim-print.php" to ::claimPrint,
        "confirm-print.php" to ::confirmPrint,
        "print/status.php" to ::printStatus
    )

    private fun parseForm(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun parseMultipart(body: ByteArray, contentType: String): List<Part> {
        val boundary = contentType.substringAfter("boundary=", "").substringBefore(';').trim().trim('"')
        if (boundary.isEmpty()) return emptyList()
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val headerEnd = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        val parts = mutableListOf<Part>()
        var pos = indexOf(body, delimiter, 0)
        while (pos >= 0) {
            val start = pos + delimiter.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            val next = indexOf(body, delimiter, start)
            if (next < 0) break
            val split = indexOf(body, headerEnd, start)
            if (split in 0 until next) {
                val headers = String(body, start, split - start, Charsets.UTF_8).lines()
                val disposition = headers.firstOrNull { it.startsWith("content-disposition", ignoreCase = true) }.orEmpty()
                val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val type = headers.firstOrNull { it.startsWith("content-type", ignoreCase = true) }?.substringAfter(':')?.trim()
                parts += Part(name, fileName, type, body.copyOfRange(split + 4, max(split + 4, next - 2)))
            }
            pos = next
        }
        return parts
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    // ─── Helpers ────────────────────────────────────────────────────────────────────────────────

    /** A JSON object without its null members. */
    private fun m(vararg pairs: Pair<String, Any?>): Map<String, Any?> =
        LinkedHashMap<String, Any?>().apply { pairs.forEach { (k, v) -> if (v != null) put(k, v) } }

    private fun ok(data: Any?, message: String? = null, cookie: String? = null, extra: Map<String, Any?> = emptyMap()) =
        Reply(200, m("status" to "success", "success" to true, "message" to message, "data" to data) + extra, cookie)

    private fun now() = System.currentTimeMillis()
    private fun stamp() = LocalDateTime.now().withNano(0).toString().replace('T', ' ')
    private fun hex64() = ByteArray(32).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
    private fun rupees(paise: Long) = paise / 100.0
    private fun paise(rupees: Double) = Math.round(rupees * 100.0)
    private fun money(rupees: Double) = "₹%.2f".format(rupees)
    private fun hash(a: Account, password: String) =
        MessageDigest.getInstance("SHA-256").digest((a.uuid + password).toByteArray()).joinToString("") { "%02x".format(it) }

    private fun normalizeMobile(raw: String): String {
        val digits = raw.replace(Regex("[^0-9]"), "")
        return when {
            digits.length == 12 && digits.startsWith("91") -> digits.substring(2)
            digits.length == 11 && digits.startsWith("0") -> digits.substring(1)
            else -> digits
        }
    }

    private fun email(req: Req, vararg keys: String): String {
        val e = req.s(*(if (keys.isEmpty()) arrayOf("email") else keys))?.lowercase() ?: throw ApiError(422, "Email is required.")
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(e)) throw ApiError(422, "Enter a valid email address.")
        return e
    }

    private fun mobile(req: Req): String {
        val mobile = normalizeMobile(req.s("mobile") ?: throw ApiError(422, "Mobile number is required."))
        if (!Regex("^[0-9]{10}$").matches(mobile)) throw ApiError(422, "Enter a valid 10-digit mobile number.")
        return mobile
    }

    private fun findAccount(identifier: String): Account? {
        val id = identifier.trim().lowercase()
        if (id.isEmpty()) return null
        return if (id.contains("@")) accounts.values.firstOrNull { it.email == id }
        else normalizeMobile(id).let { mob -> accounts.values.firstOrNull { it.mobile == mob } }
    }

    private fun newSession(a: Account): Pair<String, String> {
        val token = hex64()
        sessions[token] = Session(a.id, hex64())
        return token to "printbee_auth=$token; Path=/; Max-Age=2592000; HttpOnly; SameSite=Lax"
    }

    private fun issueOtp(purpose: String, target: String, owner: Int? = null): Otp {
        val key = "$purpose:$target"
        val now = now()
        otps[key]?.let {
            val wait = otpCooldownSeconds - (now - it.sentAt) / 1000
            if (wait > 0) throw ApiError(429, "Please wait ${wait}s before requesting a new code.",
                m("cooldown" to wait, "resend_after" to wait, "data" to m("cooldown" to wait, "resend_after" to wait)))
        }
        val otp = Otp(++seq, "%06d".format(rnd.nextInt(1_000_000)), now, now + OTP_TTL_SECONDS * 1000L, owner)
        otps[key] = otp
        lastOtps[target] = otp.code
        println("[stub] OTP for $target: ${otp.code}")
        return otp
    }

    private fun checkOtp(purpose: String, target: String, code: String?, consume: Boolean, owner: Int? = null) {
        val key = "$purpose:$target"
        val otp = otps[key]
        if (otp == null || otp.expiresAt < now() || (owner != null && otp.owner != owner)) {
            throw ApiError(400, "OTP expired or not requested. Please request a new code.")
        }
        if (otp.code != code?.trim()) {
            otp.attemptsLeft--
            if (otp.attemptsLeft <= 0) otps.remove(key)
            throw ApiError(400, "Invalid OTP. ${max(0, otp.attemptsLeft)} attempt(s) left.",
                m("remaining_attempts" to max(0, otp.attemptsLeft)))
        }
        if (consume) otps.remove(key)
    }

    private fun proof(store: HashMap<String, Pair<String, Long>>, tokens: List<String?>, target: String): String? =
        tokens.filterNotNull().map { it.lowercase() }.firstOrNull { t -> store[t]?.let { it.first == target && it.second > now() } == true }

    private fun userJson(a: Account) = m(
        "id" to a.id.toString(), "uuid" to a.uuid, "name" to a.name, "mobile" to a.mobile, "email" to a.email,
        "is_email_verified" to true, "is_student_verified" to a.studentVerified,
        "college_email" to a.collegeEmail, "enrollment_number" to a.enrollmentNumber,
        "has_claimed_bonus" to (a.bonusClaimedAt != null), "bonus_claimed" to (a.bonusClaimedAt != null),
        "college_name" to a.collegeName
    )

    private fun txJson(t: Transaction): Map<String, Any?> {
        val delta = t.paidDeltaPaise + t.bonusDeltaPaise
        return m(
            "id" to "tx_${t.id}", "type" to t.type, "kind" to t.type.lowercase(), "title" to t.title,
            "description" to t.title, "amount" to rupees(kotlin.math.abs(delta)), "amount_paise" to kotlin.math.abs(delta),
            "is_credit" to (delta >= 0), "paid_delta_paise" to t.paidDeltaPaise, "bonus_delta_paise" to t.bonusDeltaPaise,
            "reference_id" to t.referenceId, "status" to "SUCCESS", "date" to t.createdAt, "created_at" to t.createdAt
        )
    }

    private fun addTx(a: Account, type: String, title: String, paid: Long, bonus: Long, ref: String?) {
        a.transactions += Transaction(++seq, type, title, paid, bonus, ref, stamp())
    }

    private fun jobJson(j: Job) = m(
        "id" to j.id.toString(), "file_name" to j.fileName, "original_filename" to j.fileName,
        "file_size_bytes" to j.bytes.size.toLong(), "page_count" to j.pages, "pages" to j.pages,
        "print_mode" to j.printMode, "paper_size" to j.paperSize, "sides" to j.sides, "copies" to j.copies,
        "price_per_page" to j.pricePerPage, "total_price" to j.totalPrice, "amount" to j.totalPrice,
        "payment_method" to j.paymentMethod, "payment_status" to j.paymentStatus, "print_code" to j.printCode,
        "status" to j.status, "print_status" to j.printStatus, "created_at" to j.createdAt,
        "kiosk_name" to j.kioskName, "job_token" to j.token, "paid_at" to j.paidAt
    )

    private fun walletJson(a: Account, s: Session?, message: String? = null) = m(
        "status" to "success", "success" to true, "ok" to true, "message" to message, "currency" to "INR",
        "available_paise" to a.balancePaise, "paid_paise" to a.paidPaise, "bonus_paise" to a.bonusPaise,
        "csrf_token" to s?.csrf, "activated" to a.walletActivated,
        "has_claimed_bonus" to (a.bonusClaimedAt != null), "bonus_claimed" to (a.bonusClaimedAt != null),
        "is_student_verified" to a.studentVerified, "college_email" to a.collegeEmail,
        "enrollment_number" to a.enrollmentNumber, "college_name" to a.collegeName,
        "transactions" to a.transactions.reversed().map(::txJson),
        "data" to m(
            "total_balance" to rupees(a.balancePaise), "recharge_balance" to rupees(a.paidPaise),
            "bonus_balance" to rupees(a.bonusPaise), "held_balance" to 0.0, "balance" to rupees(a.balancePaise),
            "available_paise" to a.balancePaise, "paid_paise" to a.paidPaise, "bonus_paise" to a.bonusPaise
        )
    )

    private fun ownJob(req: Req, a: Account): Job {
        val token = req.s("job_token")?.lowercase() ?: throw ApiError(422, "job_token is required.")
        return jobs[token]?.takeIf { it.ownerId == a.id } ?: throw ApiError(404, "Print job not found.")
    }

    private fun newPrintCode(): String {
        while (true) {
            val code = (10_000_000 + rnd.nextInt(90_000_000)).toString()
            if (jobs.values.none { it.printCode == code }) return code
        }
    }

    private fun markPaid(j: Job, method: String) {
        j.paymentStatus = "paid"
        j.paymentMethod = method
        j.status = "READY_FOR_PRINT"
        j.printStatus = "ready"
        j.printCode = newPrintCode()
        j.paidAt = stamp()
    }

    // ─── Registration, login and password reset ─────────────────────────────────────────────────

    private fun sendEmailOtp(req: Req): Reply {
        val email = email(req)
        if (findAccount(email) != null) throw ApiError(409, "An account with this email already exists. Please log in.")
        req.s("mobile")?.let { if (findAccount(normalizeMobile(it)) != null) throw ApiError(409, "This mobile number is already registered.") }
        val otp = issueOtp("email", email)
        val masked = email.first() + "***@" + email.substringAfter('@')
        return ok(m("email" to email, "masked_email" to masked, "otp_id" to otp.id, "expires_in" to OTP_TTL_SECONDS,
            "cooldown" to otpCooldownSeconds, "resend_after" to otpCooldownSeconds), "Verification code sent to $masked.")
    }

    private fun verifyEmailOtp(req: Req): Reply {
        val email = email(req)
        checkOtp("email", email, req.s("otp"), consume = true)
        val token = hex64()
        emailProofs[token] = email to now() + PROOF_TTL_MS
        return ok(m("email" to email, "email_verified" to true, "verification_token" to token,
            "email_verification_token" to token, "token" to token), "Email verified.")
    }

    private fun sendWhatsappOtp(req: Req): Reply {
        val mobile = mobile(req)
        val email = email(req)
        proof(emailProofs, listOf(req.s("email_verification_token"), req.s("verification_token"), req.s("email_token")), email)
            ?: throw ApiError(422, "Verify your email before requesting the WhatsApp code.")
        if (findAccount(mobile) != null) throw ApiError(409, "This mobile number is already registered.")
        val otp = issueOtp("whatsapp", mobile)
        return ok(m("mobile" to mobile, "otp_id" to otp.id, "expires_in" to OTP_TTL_SECONDS,
            "cooldown" to otpCooldownSeconds, "channel" to "whatsapp"), "Verification code sent on WhatsApp.")
    }

    private fun verifyWhatsappOtp(req: Req): Reply {
        val mobile = mobile(req)
        checkOtp("whatsapp", mobile, req.s("otp"), consume = true)
        val token = hex64()
        whatsappProofs[token] = mobile to now() + PROOF_TTL_MS
        return ok(m("mobile" to mobile, "whatsapp_verified" to true, "whatsapp_verification_token" to token,
            "verification_token" to token, "token" to token), "WhatsApp number verified.")
    }

    private fun register(req: Req): Reply {
        val name = req.s("name") ?: throw ApiError(422, "Name is required.")
        val email = email(req)
        val mobile = mobile(req)
        val password = req.fields["password"]?.toString().orEmpty()
        if (password.length < 6) throw ApiError(422, "Password must be at least 6 characters long.")
        val candidates = listOf("email_verification_token", "email_token", "verification_token", "whatsapp_verification_token", "whatsapp_token").map { req.s(it) }
        val emailProof = proof(emailProofs, candidates, email) ?: throw ApiError(422, "Email verification is missing or expired.")
        val waProof = proof(whatsappProofs, candidates, mobile) ?: throw ApiError(422, "WhatsApp verification is missing or expired.")
        if (findAccount(email) != null) throw ApiError(409, "An account with this email already exists.")
        if (findAccount(mobile) != null) throw ApiError(409, "This mobile number is already registered.")
        emailProofs.remove(emailProof)
        whatsappProofs.remove(waProof)
        val a = Account(++seq, UUID.randomUUID().toString(), name, email, mobile, "")
        a.passwordHash = hash(a, password)
        accounts[a.id] = a
        val (_, cookie) = newSession(a)
        return ok(userJson(a), "Registration successful.", cookie)
    }

    private fun login(req: Req): Reply {
        val password = req.fields["password"]?.toString().orEmpty()
        val a = listOf(req.s("email"), req.s("identifier"), req.s("username"), req.s("mobile"))
            .filterNotNull().firstNotNullOfOrNull { findAccount(it) }
        if (a == null || password.isEmpty() || a.passwordHash != hash(a, password)) {
            throw ApiError(401, "Invalid email/mobile or password.")
        }
        val (token, cookie) = newSession(a)
        return ok(m("token" to token, "user" to userJson(a), "logged_in" to true, "login_expires_in" to 2_592_000L), "Login successful.", cookie)
    }

    private fun me(req: Req): Reply {
        val a = req.user()
        return Reply(200, m("status" to "success", "success" to true, "user" to userJson(a), "csrf_token" to req.session?.csrf))
    }

    private fun logout(req: Req): Reply {
        req.authToken?.let { sessions.remove(it) }
        return ok(m("logged_out" to true), "Logged out.", "printbee_auth=deleted; Path=/; Max-Age=0; HttpOnly")
    }

    private fun forgotPassword(req: Req): Reply {
        val email = email(req)
        val a = findAccount(email)
        if (a != null) issueOtp("reset", email, a.id) else println("[stub] password reset asked for unknown $email")
        return ok(m("email" to email, "expires_in" to OTP_TTL_SECONDS),
            "If an account exists for $email, a password reset code has been sent.")
    }

    private fun verifyResetOtp(req: Req): Reply {
        val email = email(req)
        checkOtp("reset", email, req.s("otp"), consume = false)
        return ok(m("email" to email, "verified" to true), "Code verified successfully.")
    }

    private fun resetPassword(req: Req): Reply {
        val email = email(req)
        val password = (req.fields["new_password"] ?: req.fields["password"])?.toString().orEmpty()
        val confirm = req.fields["confirm_password"]?.toString()
        if (password.length < 6) throw ApiError(422, "Password must be at least 6 characters long.")
        if (confirm != null && confirm != password) throw ApiError(422, "Passwords do not match.")
        checkOtp("reset", email, req.s("otp"), consume = true)
        val a = findAccount(email) ?: throw ApiError(404, "Account not found.")
        a.passwordHash = hash(a, password)
        sessions.entries.removeIf { it.value.userId == a.id }
        return ok(m("email" to email), "Your password has been reset. You can sign in now.")
    }

    // ─── Wallet ─────────────────────────────────────────────────────────────────────────────────

    private fun walletCsrf(req: Req): Reply {
        req.user()
        val csrf = req.session!!.csrf
        return ok(m("csrf" to csrf, "csrf_token" to csrf), extra = m("csrf_token" to csrf))
    }

    private fun walletOffers(req: Req): Reply = ok(m("offers" to offers.map {
        m("id" to it.id, "title" to it.title, "pay_paise" to it.payPaise, "bonus_paise" to it.bonusPaise,
            "total_credit_paise" to it.payPaise + it.bonusPaise, "tag" to it.tag, "is_popular" to it.popular)
    }))

    private fun walletBalance(req: Req): Reply = Reply(200, walletJson(req.user(), req.session))

    private fun walletTransactions(req: Req): Reply = ok(req.user().transactions.reversed().map(::txJson))

    private fun walletActivate(req: Req): Reply {
        val a = req.user()
        req.requireCsrfIfForm()
        val message = if (a.walletActivated) "Wallet already active." else "Wallet activated."
        a.walletActivated = true
        return Reply(200, walletJson(a, req.session, message))
    }

    private fun orderJson(o: Order, reused: Boolean = false) = m(
        "order_id" to o.orderId, "payment_session_id" to o.paymentSessionId, "job_token" to o.jobToken,
        "order_status" to if (o.isPaid) "PAID" else "ACTIVE", "order_amount" to rupees(o.amountPaise),
        "amount" to rupees(o.amountPaise), "formatted_amount" to money(rupees(o.amountPaise)), "checkout_mode" to "web",
        "environment" to ApiConfig.CASHFREE_ENVIRONMENT, "checkout_url" to "${baseUrl}checkout.php?order_id=${o.orderId}",
        "already_paid" to o.isPaid, "reused" to reused
    )

    private fun newOrder(purpose: String, a: Account, amountPaise: Long, bonusPaise: Long, jobToken: String?): Order {
        val prefix = if (purpose == RECHARGE) "order_rc_" else "order_pr_"
        val o = Order(prefix + hex64().take(16), purpose, a.id, amountPaise, bonusPaise, jobToken, "session_" + hex64())
        orders[o.orderId] = o
        return o
    }

    /** Applies a payment that test code marked paid, once. */
    private fun settle(o: Order) {
        if (o.settled || !o.isPaid) return
        o.settled = true
        val a = accounts[o.userId] ?: return
        if (o.purpose == RECHARGE) {
            a.paidPaise += o.amountPaise
            a.bonusPaise += o.bonusPaise
            a.walletActivated = true
            addTx(a, "RECHARGE", "Wallet recharge", o.amountPaise, o.bonusPaise, o.orderId)
        } else {
            jobs[o.jobToken]?.takeIf { !it.isPaid }?.let { markPaid(it, "CASHFREE") }
        }
    }

    private fun ownOrder(req: Req, a: Account, purpose: String): Order {
        val id = req.s("order_id") ?: throw ApiError(422, "order_id is required.")
        return orders[id]?.takeIf { it.userId == a.id && it.purpose == purpose } ?: throw ApiError(404, "Order not found.")
    }

    private fun rechargeCreate(req: Req): Reply {
        val a = req.user()
        req.requireCsrfIfForm()
        if (!a.walletActivated) throw ApiError(409, "Activate your wallet before recharging.")
        val offerId = req.s("offer_id")?.toLongOrNull()
        val offer = offers.firstOrNull { it.id == offerId } ?: throw ApiError(422, "This recharge offer is not available.")
        val amount = req.s("order_amount")?.toDoubleOrNull() ?: 0.0
        if (amount > 0.0 && paise(amount) != offer.payPaise) throw ApiError(422, "This recharge offer has changed.")
        val o = newOrder(RECHARGE, a, offer.payPaise, offer.bonusPaise, null)
        return ok(orderJson(o), "Recharge order created.")
    }

    private fun verifyReply(o: Order, credited: Boolean): Reply {
        val j = o.jobToken?.let { jobs[it] }
        val data = m("credited" to credited, "gateway_status" to if (o.isPaid) "PAID" else "ACTIVE", "amount_paise" to o.amountPaise,
            "order_id" to o.orderId, "status" to if (o.isPaid) "PAID" else "ACTIVE", "print_code" to j?.printCode?.ifEmpty { null },
            "new_balance" to accounts[o.userId]?.let { rupees(it.balancePaise) })
        return if (o.isPaid) ok(data, if (o.purpose == RECHARGE) "Recharge verified and wallet credited." else "Payment verified.")
        else Reply(200, m("status" to "pending", "success" to false, "message" to "Payment not confirmed yet. The order is unpaid.", "data" to data))
    }

    private fun rechargeVerify(req: Req): Reply {
        val a = req.user()
        req.requireCsrfIfForm()
        val o = ownOrder(req, a, RECHARGE)
        settle(o)
        return verifyReply(o, credited = o.isPaid)
    }

    private fun walletPay(req: Req): Reply {
        val a = req.user()
        req.requireCsrf()
        val j = ownJob(req, a)
        if (j.isPaid) throw ApiError(409, "This print job is already paid.")
        if (!j.priced) throw ApiError(422, "Choose print options and get a price first.")
        if (!a.walletActivated) throw ApiError(409, "Activate your wallet before paying from it.")
        val cost = paise(j.totalPrice)
        if (a.balancePaise < cost) {
            throw ApiError(402, "Insufficient wallet balance. Required ${money(j.totalPrice)}, available ${money(rupees(a.balancePaise))}.")
        }
        val fromBonus = min(a.bonusPaise, cost)
        a.bonusPaise -= fromBonus
        a.paidPaise -= cost - fromBonus
        markPaid(j, "WALLET")
        addTx(a, "PRINT_PAYMENT", "Print payment: ${j.fileName}", -(cost - fromBonus), -fromBonus, j.token)
        return ok(m("job_id" to j.id.toString(), "job_token" to j.token, "print_code" to j.printCode, "status" to j.status,
            "amount_paid" to j.totalPrice, "new_balance" to rupees(a.balancePaise)), "Paid from wallet.")
    }

    // ─── Payment gateway (billing stand-in: orders stay unpaid) ─────────────────────────────────

    private fun paymentCreate(req: Req): Reply {
        val a = req.user()
        val j = ownJob(req, a)
        if (j.isPaid) throw ApiError(409, "This print job is already paid.")
        if (!j.priced) throw ApiError(422, "Choose print options and get a price first.")
        val existing = orders.values.firstOrNull { it.jobToken == j.token && it.purpose == PRINT && !it.isPaid && it.amountPaise == paise(j.totalPrice) }
        val o = existing ?: newOrder(PRINT, a, paise(j.totalPrice), 0, j.token)
        return ok(orderJson(o, reused = existing != null), "Payment order created.")
    }

    private fun paymentVerify(req: Req): Reply {
        val a = req.user()
        val o = ownOrder(req, a, PRINT)
        settle(o)
        return verifyReply(o, credited = false)
    }

    private fun cashfreeLaunch(req: Req): Reply {
        val a = req.user()
        val o = req.s("order_id")?.let { orders[it] }?.takeIf { it.userId == a.id }
            ?: orders.values.lastOrNull { it.userId == a.id && it.jobToken == req.s("job_token")?.lowercase() }
            ?: throw ApiError(404, "Order not found.")
        return ok(m("checkout_url" to "${baseUrl}checkout.php?order_id=${o.orderId}", "order_id" to o.orderId, "job_token" to o.jobToken))
    }

    private fun cashfreeStatus(req: Req): Reply {
        val a = req.user()
        val mine = orders.values.filter { it.userId == a.id }
        val o = req.s("order_id")?.let { id -> mine.firstOrNull { it.orderId == id } }
            ?: req.s("payment_session_id")?.let { id -> mine.firstOrNull { it.paymentSessionId == id } }
            ?: req.s("job_token")?.lowercase()?.let { t -> mine.lastOrNull { it.jobToken == t } }
            ?: throw ApiError(404, "Order not found.")
        settle(o)
        val j = o.jobToken?.let { jobs[it] }
        return ok(m("status" to if (o.isPaid) "PAID" else "ACTIVE", "payment_status" to if (o.isPaid) "paid" else "unpaid",
            "print_status" to j?.printStatus, "is_paid" to o.isPaid, "print_code" to j?.printCode?.takeIf { o.isPaid && it.isNotEmpty() },
            "amount" to rupees(o.amountPaise), "order_id" to o.orderId, "job_token" to o.jobToken))
    }

    private fun checkoutPage(req: Req): Reply {
        val o = req.s("order_id")?.let { orders[it] }
        val text = if (o == null) "Unknown order." else
            "Order ${o.orderId} for ${money(rupees(o.amountPaise))} is ${if (o.isPaid) "PAID" else "UNPAID"}. This stand-in takes no payments."
        // This page only reports an order's status and has no payment form. Cashfree's hosted
        // checkout, by contrast, collects the payment and then marks the order paid.
        return Reply(if (o == null) 404 else 200, emptyMap(), html = "<html><body><h1>Payment gateway stand-in</h1><p>$text</p></body></html>")
    }

    // ─── College e-mail and student bonus ───────────────────────────────────────────────────────

    private fun collegeStatus(req: Req): Reply {
        val a = req.user()
        return ok(m("is_student_verified" to a.studentVerified, "has_claimed_bonus" to (a.bonusClaimedAt != null),
            "bonus_claimed" to (a.bonusClaimedAt != null), "college_email" to a.collegeEmail,
            "enrollment_number" to a.enrollmentNumber, "college_name" to a.collegeName, "claimed_at" to a.bonusClaimedAt))
    }

    private fun collegeRequest(req: Req, a: Account): Pair<String, String> {
        val email = email(req, "college_email", "email")
        val enrollment = req.s("enrollment_number", "enrollment") ?: throw ApiError(422, "Enrollment number is required.")
        if (ApiConfig.ELIGIBLE_COLLEGE_DOMAINS.none { email.endsWith(it.lowercase()) }) {
            throw ApiError(422, "College email must end with ${ApiConfig.ELIGIBLE_COLLEGE_DOMAINS.joinToString(" or ")}.")
        }
        if (a.bonusClaimedAt != null) throw ApiError(409, "The student bonus has already been claimed on this account.")
        if (accounts.values.any { it.id != a.id && it.collegeEmail == email }) {
            throw ApiError(409, "This college email is already verified on another account.")
        }
        return email to enrollment
    }

    private fun collegeOtpSend(req: Req): Reply {
        val a = req.user()
        req.requireCsrfIfForm()
        val (email, _) = collegeRequest(req, a)
        issueOtp("college", email, a.id)
        return ok(m("college_email" to email, "expires_in" to OTP_TTL_SECONDS, "cooldown" to otpCooldownSeconds,
            "resend_after" to otpCooldownSeconds), "OTP sent to $email")
    }

    private fun collegeOtpVerify(req: Req): Reply {
        val a = req.user()
        req.requireCsrfIfForm()
        val (email, enrollment) = collegeRequest(req, a)
        checkOtp("college", email, req.s("otp"), consume = true, owner = a.id)
        val bonus = paise(ApiConfig.STUDENT_WELCOME_BONUS_AMOUNT)
        a.studentVerified = true
        a.collegeEmail = email
        a.enrollmentNumber = enrollment
        a.collegeName = email.substringAfter('@')
        a.bonusClaimedAt = stamp()
        a.walletActivated = true
        a.bonusPaise += bonus
        addTx(a, "WELCOME_BONUS", "College email welcome bonus", 0, bonus, "college:$email")
        val message = "College email verified. ${money(rupees(bonus))} welcome bonus credited."
        return ok(m("bonus_amount" to rupees(bonus), "new_wallet_balance" to rupees(a.balancePaise), "message" to message), message)
    }

    // ─── Documents, prices and print jobs ───────────────────────────────────────────────────────

    private fun upload(req: Req): Reply {
        val a = req.user()
        val part = req.files.firstOrNull { it.fileName != null } ?: throw ApiError(422, "No document was uploaded.")
        if (part.bytes.isEmpty()) throw ApiError(422, "The uploaded file is empty.")
        if (part.bytes.size > MAX_UPLOAD_BYTES) throw ApiError(413, "File exceeds the 50 MB upload limit.")
        val name = part.fileName!!.substringAfterLast('/').ifBlank { "Document" }
        val mime = part.contentType ?: "application/octet-stream"
        val j = Job(++seq, hex64(), a.id, name, mime, part.bytes, countPages(part.bytes, name, mime), stamp())
        jobs[j.token] = j
        return ok(m("id" to j.id.toString(), "job_id" to j.id.toString(), "job_token" to j.token, "filename" to name,
            "file_name" to name, "original_filename" to name, "file_size_bytes" to j.bytes.size.toLong(),
            "page_count" to j.pages, "pages" to j.pages, "status" to j.status), "Document uploaded.")
    }

    /** A PDF's pages are its `/Type /Page` objects (not `/Pages`); anything else counts as 1 page. */
    private fun countPages(bytes: ByteArray, name: String, mime: String): Int {
        val isPdf = name.endsWith(".pdf", ignoreCase = true) || mime.contains("pdf", ignoreCase = true) ||
            (bytes.size >= 4 && String(bytes, 0, 4, Charsets.ISO_8859_1) == "%PDF")
        if (!isPdf) return 1
        return max(1, Regex("/Type\\s*/Page(?!s)").findAll(String(bytes, Charsets.ISO_8859_1)).count())
    }

    private fun process(req: Req): Reply {
        val j = ownJob(req, req.user())
        j.processed = true
        return Reply(200, m("status" to "success", "success" to true, "message" to "Document processed.",
            "data" to m("job_token" to j.token, "pages" to j.pages, "status" to "processed")))
    }

    private fun price(req: Req): Reply {
        val a = req.user()
        val j = ownJob(req, a)
        if (!j.processed) throw ApiError(422, "Document is not ready for pricing yet.")
        if (j.isPaid) throw ApiError(409, "This print job is already paid.")
        val paper = (req.s("paper", "paper_size") ?: "A4").uppercase()
        if (paper !in listOf("A4", "A3", "LEGAL")) throw ApiError(422, "Unsupported paper size.")
        val color = when ((req.s("mode", "print_mode") ?: "bw").lowercase()) {
            "bw", "mono", "black_white" -> false
            "color", "colour" -> true
            else -> throw ApiError(422, "Unsupported print mode.")
        }
        val double = when ((req.s("sides") ?: "single").lowercase()) {
            "single" -> false
            "double" -> true
            else -> throw ApiError(422, "Unsupported sides option.")
        }
        val copies = req.s("copies")?.toIntOrNull() ?: 1
        if (copies !in 1..99) throw ApiError(422, "Copies must be between 1 and 99.")
        // Same rates as the app's calculateLocalPrice: per-page rate rounded to paise first.
        val base = if (color) 10.0 else 2.0
        val paperMultiplier = when (paper) { "A3" -> 2.0; "LEGAL" -> 1.2; else -> 1.0 }
        val perPage = Math.round(base * paperMultiplier * (if (double) 0.85 else 1.0) * 100.0) / 100.0
        val total = Math.round(j.pages * perPage * copies * 100.0) / 100.0
        j.printMode = if (color) "COLOR" else "BW"
        j.paperSize = paper
        j.sides = if (double) "DOUBLE" else "SINGLE"
        j.copies = copies
        j.pricePerPage = perPage
        j.totalPrice = total
        j.priced = true
        j.status = "PENDING_PAYMENT"
        return ok(m("job_token" to j.token, "pages" to j.pages, "page_count" to j.pages, "price_per_page" to perPage,
            "subtotal" to total, "tax" to 0.0, "total_amount" to total, "amount" to total, "formatted_amount" to money(total),
            "status" to "priced", "wallet_eligible" to (a.walletActivated && a.balancePaise >= paise(total))))
    }

    private fun jobList(req: Req): Reply {
        val a = req.user()
        val list = jobs.values.filter { it.ownerId == a.id }.sortedByDescending { it.id }.map(::jobJson)
        return Reply(200, m("status" to "success", "success" to true, "jobs" to list))
    }

    /** The newest paid job that is not printed yet, else the newest paid job. */
    private fun codeJob(a: Account): Job? {
        val paid = jobs.values.filter { it.ownerId == a.id && it.isPaid }.sortedByDescending { it.id }
        return paid.firstOrNull { !it.isPrinted } ?: paid.firstOrNull()
    }

    private fun printCode(req: Req): Reply {
        val j = codeJob(req.user()) ?: return ok(m("has_code" to false))
        return ok(m("has_code" to true, "print_code" to j.printCode, "is_printed" to j.isPrinted, "job" to jobJson(j)))
    }

    private fun activeJob(req: Req): Reply = ok(codeJob(req.user())?.takeIf { !it.isPrinted }?.let(::jobJson))

    // ─── Kiosks ─────────────────────────────────────────────────────────────────────────────────

    private fun kiosk(req: Req, vararg keys: String): Kiosk {
        val qr = req.s(*keys)?.lowercase() ?: throw ApiError(422, "Kiosk QR token is required.")
        if (!HEX64.matches(qr)) throw ApiError(422, "Invalid kiosk QR token.")
        val k = kiosks[qr] ?: throw ApiError(404, "No kiosk shows this QR code.")
        if (k.reservedUntil < now()) {
            k.reservationToken = null
            k.reservedBy = null
            k.stage = "idle"
        }
        return k
    }

    private fun kioskJson(k: Kiosk, a: Account) = m(
        "id" to k.id, "machine_id" to k.code, "machine_name" to k.name, "location" to k.location, "campus" to k.location,
        "status" to if (k.reservedBy == null || k.reservedBy == a.id) "ready" else "busy", "is_online" to true
    )

    /** The caller's live reservation on [k] matching [token], else 410. */
    private fun reservation(k: Kiosk, a: Account, token: String?) {
        if (token == null || k.reservedBy != a.id || k.reservationToken != token.lowercase()) {
            throw ApiError(410, "Kiosk reservation expired. Please scan the QR code again.")
        }
    }

    private fun kioskValidate(req: Req): Reply {
        val a = req.user()
        return ok(kioskJson(kiosk(req, "qr_token", "token"), a))
    }

    private fun kioskConnect(req: Req): Reply {
        val a = req.user()
        val k = kiosk(req, "token", "qr_token")
        if (k.reservedBy != null && k.reservedBy != a.id) throw ApiError(423, "This kiosk is in use by another customer. Please wait.")
        if (k.reservedBy == null) {
            k.reservationToken = hex64()
            k.reservedBy = a.id
        }
        k.stage = "choosing_mode"
        k.reservedUntil = now() + RESERVATION_SECONDS * 1000L
        return ok(m("kiosk_id" to k.id, "kiosk_code" to k.code, "kiosk_name" to k.name, "status" to "busy",
            "reservation_stage" to k.stage, "qr_token" to k.qrToken, "reservation_token" to k.reservationToken,
            "expires_in" to RESERVATION_SECONDS), "Connected to ${k.name}.")
    }

    private fun kioskBeginCode(req: Req): Reply {
        val a = req.user()
        val k = kiosk(req, "token", "qr_token")
        reservation(k, a, req.s("r", "reservation_token"))
        k.stage = "waiting_code"
        k.reservedUntil = now() + RESERVATION_SECONDS * 1000L
        return ok(m("qr_token" to k.qrToken, "reservation_token" to k.reservationToken, "expires_in" to RESERVATION_SECONDS,
            "status" to "code_waiting_code"))
    }

    private fun claimPrint(req: Req): Reply {
        val a = req.user()
        val k = kiosk(req, "qr_token", "token")
        val reservationToken = req.s("reservation_token", "r")
        if (reservationToken != null) reservation(k, a, reservationToken)
        else if (k.reservedBy != null && k.reservedBy != a.id) throw ApiError(423, "This kiosk is in use by another customer. Please wait.")
        val code = req.s("print_code")?.replace(Regex("[^0-9]"), "").orEmpty()
        if (code.length != 8) throw ApiError(422, "Please enter a valid 8-digit print code.")
        val j = jobs.values.firstOrNull { it.printCode == code && it.isPaid } ?: throw ApiError(404, "Invalid print code.")
        if (j.isPrinted) throw ApiError(422, "This print code has already been used.")
        val c = Claim(++seq, hex64(), k, j.token, a.id, now() + CLAIM_SECONDS * 1000L)
        claims[c.token] = c
        k.stage = "claimed"
        return ok(m("claim_id" to c.id, "claim_token" to c.token, "expires_in" to CLAIM_SECONDS,
            "machine" to kioskJson(k, a), "print_job" to jobJson(j)), "Print job found. Confirm to print.")
    }

    private fun confirmPrint(req: Req): Reply {
        val a = req.user()
        val token = req.s("claim_token")?.lowercase() ?: throw ApiError(422, "claim_token is required.")
        val c = claims[token]?.takeIf { it.userId == a.id } ?: throw ApiError(404, "Print claim not found.")
        val j = jobs[c.jobToken] ?: throw ApiError(404, "Print job not found.")
        val data = m("claim_id" to c.id, "job_token" to j.token, "machine_id" to c.kiosk.code, "filename" to j.fileName,
            "pages" to j.pages, "status" to "printed")
        if (c.confirmed) return ok(data, "Already confirmed; the job was printed once.")
        if (c.expiresAt < now()) throw ApiError(410, "This claim has expired. Enter the print code again.")
        if (j.isPrinted) throw ApiError(409, "This print job has already been printed.")
        c.confirmed = true
        j.status = "PRINTED"
        j.printStatus = "printed"
        j.kioskName = c.kiosk.name
        printLog += j.token
        println("[stub] kiosk ${c.kiosk.code} printed ${j.fileName} (${j.pages} page(s) x ${j.copies})")
        if (c.kiosk.reservedBy == a.id) {
            c.kiosk.reservedBy = null
            c.kiosk.reservationToken = null
            c.kiosk.stage = "idle"
        }
        return ok(data, "Printing started.")
    }

    private fun printStatus(req: Req): Reply {
        val a = req.user()
        val j = req.s("claim_token")?.lowercase()?.let { t -> claims[t]?.takeIf { it.userId == a.id }?.let { jobs[it.jobToken] } }
            ?: req.s("job_token")?.lowercase()?.let { t -> jobs[t]?.takeIf { it.ownerId == a.id } }
            ?: req.s("print_code")?.let { code -> jobs.values.firstOrNull { it.printCode == code && it.ownerId == a.id } }
            ?: throw ApiError(404, "Print job not found.")
        return ok(m("job_token" to j.token, "print_code" to j.printCode, "status" to j.status, "print_status" to j.printStatus,
            "is_printed" to j.isPrinted, "filename" to j.fileName, "pages" to j.pages))
    }

    companion object {
        private const val OTP_TTL_SECONDS = 600
        private const val PROOF_TTL_MS = 30 * 60 * 1000L
        private const val RESERVATION_SECONDS = 300
        private const val CLAIM_SECONDS = 120
        private const val MAX_UPLOAD_BYTES = 50L * 1024 * 1024
        private const val RECHARGE = "RECHARGE"
        private const val PRINT = "PRINT"
        private val HEX64 = Regex("^[a-f0-9]{64}$")
    }
}
