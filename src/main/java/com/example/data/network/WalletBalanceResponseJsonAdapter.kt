/*
 * Reads a wallet balance JSON object into WalletBalanceResponse with Moshi, and writes a smaller
 * subset of it back. fromJson makes one pass over the top-level keys, keeping each value in a
 * nullable local until the response is built at the end. Elements of the transactions array go to
 * a shared WalletTransactionJsonAdapter, and the nested data object goes to parseNestedWallet. The
 * private helpers either convert the current token or consume it so the reader stays in step.
 * toJson writes only the status fields, the paise amounts and the transactions, so currency, csrf,
 * student fields and data are lost on a round trip.
 */
package com.example.data.network

import android.util.Log
import com.example.data.model.Wallet
import com.example.data.model.WalletBalanceResponse
import com.example.data.model.WalletTransaction
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

/**
 * Lenient adapter for wallet balance responses: numbers, booleans and flags may arrive
 * as JSON numbers, booleans or strings.
 */
class WalletBalanceResponseJsonAdapter {

    /**
     * The same instance reads transaction elements in fromJson and writes them in toJson.
     */
    private val txAdapter = WalletTransactionJsonAdapter()

    @FromJson
    fun fromJson(reader: JsonReader): WalletBalanceResponse {
        // A field stays null when its key is missing, its value is JSON null or its value has an
        // unexpected token type. Only the transactions list starts non-null, as an empty list.
        var ok: Boolean? = null
        var success: Boolean? = null
        var status: String? = null
        var message: String? = null
        var currency: String? = null
        var availablePaise: Long? = null
        var paidPaise: Long? = null
        var bonusPaise: Long? = null
        var csrfToken: String? = null
        var activated: Boolean? = null
        var hasClaimedBonus: Boolean? = null
        var bonusClaimed: Boolean? = null
        var isStudentVerified: Boolean? = null
        var collegeEmail: String? = null
        var enrollmentNumber: String? = null
        var collegeName: String? = null
        val transactions = mutableListOf<WalletTransaction>()
        var nestedData: Wallet? = null

        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            // JSON null is consumed here before the key is dispatched, so no branch below ever
            // sees a NULL token. Calls such as nextString or nextLong would throw on one.
            if (reader.peek() == JsonReader.Token.NULL) {
                reader.nextNull<Any>()
                continue
            }
            // When a token type isn't accepted, skipToNull consumes the value and yields null
            // instead of throwing, so "ok": "yes" gives ok = null. Any key not listed below is
            // skipped whole.
            when (name) {
                "ok" -> ok = if (reader.peek() == JsonReader.Token.BOOLEAN) reader.nextBoolean() else skipToNull(reader) as Boolean?
                "success" -> success = if (reader.peek() == JsonReader.Token.BOOLEAN) reader.nextBoolean() else skipToNull(reader) as Boolean?
                "status" -> status = if (reader.peek() == JsonReader.Token.STRING) reader.nextString() else skipToNull(reader) as String?
                "message" -> message = if (reader.peek() == JsonReader.Token.STRING) reader.nextString() else skipToNull(reader) as String?
                "currency" -> currency = if (reader.peek() == JsonReader.Token.STRING) reader.nextString() else skipToNull(reader) as String?
                // Both keys fill the same token; the last one read wins.
                "csrf_token", "csrf" -> csrfToken = if (reader.peek() == JsonReader.Token.STRING) reader.nextString().trim().ifBlank { null } else skipToNull(reader) as String?
                "activated" -> activated = if (reader.peek() == JsonReader.Token.BOOLEAN) reader.nextBoolean() else skipToNull(reader) as Boolean?
                "has_claimed_bonus" -> hasClaimedBonus = when (reader.peek()) {
                    // A boolean is taken as it is.
                    JsonReader.Token.BOOLEAN -> reader.nextBoolean()
                    // Only the integer 1 counts as true, so 0 or 2 gives false.
                    JsonReader.Token.NUMBER -> reader.nextInt() == 1
                    JsonReader.Token.STRING -> {
                        // Trimming makes " TRUE " read as true. Any other text, such as "yes" or
                        // "0", gives false rather than null.
                        val str = reader.nextString().trim()
                        str.equals("true", ignoreCase = true) || str == "1"
                    }
                    else -> skipToNull(reader) as Boolean?
                }
                "is_student_verified" -> isStudentVerified = when (reader.peek()) {
                    // Uses the same coercion as has_claimed_bonus: true, 1, "1" and "true" in any
                    // case give true.
                    JsonReader.Token.BOOLEAN -> reader.nextBoolean()
                    JsonReader.Token.NUMBER -> reader.nextInt() == 1
                    JsonReader.Token.STRING -> {
                        val str = reader.nextString().trim()
                        str.equals("true", ignoreCase = true) || str == "1"
                    }
                    else -> skipToNull(reader) as Boolean?
                }
                "college_email" -> collegeEmail = if (reader.peek() == JsonReader.Token.STRING) reader.nextString().trim().ifBlank { null } else skipToNull(reader) as String?
                "enrollment_number" -> enrollmentNumber = if (reader.peek() == JsonReader.Token.STRING) reader.nextString().trim().ifBlank { null } else skipToNull(reader) as String?
                "college_name" -> collegeName = if (reader.peek() == JsonReader.Token.STRING) reader.nextString().trim().ifBlank { null } else skipToNull(reader) as String?
                "bonus_claimed" -> bonusClaimed = when (reader.peek()) {
                    // Uses the same coercion again, so the three flag keys treat the same input
                    // the same way.
                    JsonReader.Token.BOOLEAN -> reader.nextBoolean()
                    JsonReader.Token.NUMBER -> reader.nextInt() == 1
                    JsonReader.Token.STRING -> {
                        val str = reader.nextString().trim()
                        str.equals("true", ignoreCase = true) || str == "1"
                    }
                    else -> skipToNull(reader) as Boolean?
                }
                "available_paise" -> availablePaise = longFromToken(reader)
                "paid_paise" -> paidPaise = longFromToken(reader)
                "bonus_paise" -> bonusPaise = longFromToken(reader)
                "transactions" -> {
                    // A transactions value that is not an array is skipped, which leaves the list
                    // empty.
                    if (reader.peek() == JsonReader.Token.BEGIN_ARRAY) {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            try {
                                if (reader.peek() == JsonReader.Token.NULL) {
                                    // Null elements are consumed and dropped, so they add nothing
                                    // to the list.
                                    reader.nextNull()
                                } else {
                                    // Parsed from a peek, so the reader itself is still before
                                    // the element, then skips it whole.
                                    transactions.add(txAdapter.fromJson(reader.peekJson()))
                                    // The parse ran on a peeked copy, so this call moves the real
                                    // reader past the element.
                                    reader.skipValue()
                                }
                            } catch (e: Exception) {
                                // The warning is logged and the loop carries on with the next
                                // element.
                                Log.w("PrintBee", "Skipping malformed transaction in transactions array", e)
                                // The catch keeps one bad element from failing the whole response:
                                // a failed peek leaves the reader before the element, so skipValue
                                // passes over all of it. skipValue is wrapped because it can throw
                                // as well.
                                runCatching { reader.skipValue() }
                            }
                        }
                        // This is reached only after every element has been read or skipped.
                        reader.endArray()
                    } else {
                        reader.skipValue()
                    }
                }
                "data" -> {
                    // Only an object is parsed; any other value is skipped and data stays null.
                    if (reader.peek() == JsonReader.Token.BEGIN_OBJECT) {
                        nestedData = parseNestedWallet(reader)
                    } else {
                        reader.skipValue()
                    }
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // csrf and csrfToken both receive the one trimmed token, whichever key supplied it.
        return WalletBalanceResponse(
            ok = ok,
            success = success,
            status = status,
            message = message,
            currency = currency,
            availablePaise = availablePaise,
            paidPaise = paidPaise,
            bonusPaise = bonusPaise,
            csrf = csrfToken,
            csrfToken = csrfToken,
            activated = activated,
            hasClaimedBonus = hasClaimedBonus,
            bonusClaimed = bonusClaimed,
            isStudentVerified = isStudentVerified,
            collegeEmail = collegeEmail,
            enrollmentNumber = enrollmentNumber,
            collegeName = collegeName,
            transactions = transactions,
            data = nestedData
        )
    }

    /**
     * Expects the reader at BEGIN_OBJECT, which the caller checks. The four balance fields default
     * to 0.0 when they are absent, null or unparseable. balance and the paise fields stay null in
     * those cases. When a value is not a NUMBER, the branches call nextString, so they expect a
     * STRING token there.
     */
    private fun parseNestedWallet(reader: JsonReader): Wallet {
        var totalBalance = 0.0
        var rechargeBalance = 0.0
        var bonusBalance = 0.0
        var heldBalance = 0.0
        var balance: Double? = null
        var availablePaise: Long? = null
        var paidPaise: Long? = null
        var bonusPaise: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            // Skips JSON null, the same as at the top level, so the 0.0 or null defaults stay in
            // place.
            if (reader.peek() == JsonReader.Token.NULL) {
                reader.nextNull<Any>()
                continue
            }
            when (name) {
                "total_balance" -> totalBalance = doubleLenient(reader)
                "recharge_balance" -> rechargeBalance = doubleLenient(reader)
                "bonus_balance" -> bonusBalance = doubleLenient(reader)
                "held_balance" -> heldBalance = doubleLenient(reader)
                "balance" -> balance = if (reader.peek() == JsonReader.Token.NUMBER) {
                    reader.nextDouble()
                } else {
                    // A string such as "250.75" gives 250.75, while "abc" gives null rather than
                    // throwing.
                    reader.nextString().toDoubleOrNull()
                }
                "available_paise" -> availablePaise = if (reader.peek() == JsonReader.Token.NUMBER) {
                    reader.nextLong()
                } else {
                    // "1500" gives 1500, but "15.5" gives null because toLongOrNull rejects
                    // decimals.
                    reader.nextString().toLongOrNull()
                }
                "paid_paise" -> paidPaise = if (reader.peek() == JsonReader.Token.NUMBER) {
                    reader.nextLong()
                } else {
                    reader.nextString().toLongOrNull()
                }
                "bonus_paise" -> bonusPaise = if (reader.peek() == JsonReader.Token.NUMBER) {
                    reader.nextLong()
                } else {
                    reader.nextString().toLongOrNull()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // balance is passed on as rawBalance, separate from the four computed totals.
        return Wallet(
            totalBalance = totalBalance,
            rechargeBalance = rechargeBalance,
            bonusBalance = bonusBalance,
            heldBalance = heldBalance,
            rawBalance = balance,
            availablePaise = availablePaise,
            paidPaise = paidPaise,
            bonusPaise = bonusPaise
        )
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: WalletBalanceResponse?) {
        // A null response is written as JSON null, not as an empty object.
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        // Each optional field is written only when non-null, so missing values become absent keys
        // rather than JSON nulls.
        value.ok?.let { writer.name("ok").value(it) }
        value.success?.let { writer.name("success").value(it) }
        value.status?.let { writer.name("status").value(it) }
        value.message?.let { writer.name("message").value(it) }
        value.availablePaise?.let { writer.name("available_paise").value(it) }
        value.paidPaise?.let { writer.name("paid_paise").value(it) }
        value.bonusPaise?.let { writer.name("bonus_paise").value(it) }
        // The transactions key is always written, as [] when the list is empty.
        writer.name("transactions")
        writer.beginArray()
        value.transactions.forEach { txAdapter.toJson(writer, it) }
        writer.endArray()
        writer.endObject()
    }

    /**
     * Consumes the value and returns null. The callers' casts to Boolean? or String? always
     * succeed, because the value is null.
     */
    private fun skipToNull(reader: JsonReader): Any? {
        reader.skipValue()
        return null
    }

    private fun longFromToken(reader: JsonReader): Long? {
        // A JSON number is read directly. A numeric string such as "1200" gives 1200 and "12a"
        // gives null. Booleans, arrays and objects are skipped and give null.
        return when (reader.peek()) {
            JsonReader.Token.NUMBER -> reader.nextLong()
            JsonReader.Token.STRING -> reader.nextString().toLongOrNull()
            else -> {
                reader.skipValue()
                null
            }
        }
    }

    private fun doubleLenient(reader: JsonReader): Double {
        // A string is parsed leniently: "99.5" gives 99.5, and unparseable text such as "n/a"
        // falls back to 0.0.
        return if (reader.peek() == JsonReader.Token.NUMBER) {
            reader.nextDouble()
        } else {
            reader.nextString().toDoubleOrNull() ?: 0.0
        }
    }
}
