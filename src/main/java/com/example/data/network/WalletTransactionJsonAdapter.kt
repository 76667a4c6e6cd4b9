/*
 * Converts wallet ledger rows between JSON and WalletTransaction, accepting several key spellings
 * and values sent as strings, numbers or booleans. fromJson first gathers each recognised key into
 * a local nullable holder, using small readers that coerce each token type. Once the object is
 * closed, it builds the display fields through fallback chains: type, title, date and a signed
 * amount. The raw source fields are also kept on the result as read. toJson writes the canonical
 * keys back, so a ledger-only row comes back with both its derived and its raw fields.
 */
package com.example.data.network

import com.example.data.model.WalletTransaction
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

/**
 * Moshi adapter for WalletTransaction that accepts alternate key names and loosely typed values.
 * Ledger rows that carry only kind, note, paise deltas and created_at still get a title, an
 * amount, a direction and a date.
 */
class WalletTransactionJsonAdapter {
    /**
     * Every holder starts null, so each fallback below can tell a missing or explicitly null key
     * from a sent one. If a key appears twice, the last value wins. Unknown keys are skipped so
     * the reader stays aligned on the next name.
     */
    @FromJson
    fun fromJson(reader: JsonReader): WalletTransaction {
        var id: String? = null
        var type: String? = null
        var title: String? = null
        var amount: Double? = null
        var isCredit: Boolean? = null
        var date: String? = null
        // This is the only holder with a default, because status has no fallback chain. An object
        // or array sent as status still overwrites it, with "" from readStringFlexible.
        var status = "SUCCESS"
        var referenceId: String? = null
        var kind: String? = null
        var note: String? = null
        var description: String? = null
        var paidDeltaPaise: Long? = null
        var bonusDeltaPaise: Long? = null
        var amountPaise: Long? = null
        var createdAt: String? = null
        var timestamp: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            // An explicit null is consumed and the field keeps its default.
            if (reader.peek() == JsonReader.Token.NULL) {
                reader.nextNull<Any>()
                continue
            }
            when (name) {
                "id" -> id = readStringFlexible(reader)
                "type" -> type = readStringFlexible(reader)
                "title" -> title = readStringFlexible(reader)
                "amount" -> amount = readDoubleFlexible(reader)
                "is_credit" -> isCredit = readBoolFlexible(reader)
                "date" -> date = readStringFlexible(reader)
                "status" -> status = readStringFlexible(reader)
                "reference_id" -> referenceId = readStringFlexible(reader)
                "kind" -> kind = readStringFlexible(reader)
                "note" -> note = readStringFlexible(reader)
                "description" -> description = readStringFlexible(reader)
                "paid_delta_paise" -> paidDeltaPaise = readLongFlexible(reader)
                "bonus_delta_paise" -> bonusDeltaPaise = readLongFlexible(reader)
                "amount_paise" -> amountPaise = readLongFlexible(reader)
                "created_at" -> createdAt = readStringFlexible(reader)
                "timestamp" -> timestamp = readStringFlexible(reader)
                else -> reader.skipValue()
            }
        }
        // The fallbacks run only after every key has been read, so the order of keys in the JSON
        // never changes the result.
        reader.endObject()

        // Paise win over the rupee amount only when no rupee amount was sent; the deltas are the
        // last resort. The sign gives the direction unless is_credit said otherwise.
        val signedPaise = amountPaise
            ?: if (paidDeltaPaise != null || bonusDeltaPaise != null) (paidDeltaPaise ?: 0L) + (bonusDeltaPaise ?: 0L) else null
        // Example: with no amount and no amount_paise, paid_delta_paise -15000 and
        // bonus_delta_paise 500 give signedPaise -14500 and signedAmount -145.0. That is stored as
        // amount 145.0 with isCredit false. With no amount of any kind, the amount is 0.0 and
        // counts as a credit.
        val signedAmount = amount ?: signedPaise?.div(100.0) ?: 0.0

        // takeIf with isNotBlank makes a blank string fall through a chain as if it were missing,
        // so "" from a skipped object never becomes the type or title. Date has no such check, so
        // a sent blank date is kept as "".
        return WalletTransaction(
            id = id,
            type = type?.takeIf { it.isNotBlank() } ?: kind?.takeIf { it.isNotBlank() } ?: "TRANSACTION",
            title = title?.takeIf { it.isNotBlank() } ?: note?.takeIf { it.isNotBlank() }
                ?: description?.takeIf { it.isNotBlank() } ?: kind?.takeIf { it.isNotBlank() } ?: "Transaction",
            amount = kotlin.math.abs(signedAmount),
            isCredit = isCredit ?: (signedAmount >= 0.0),
            date = date ?: createdAt ?: timestamp ?: "",
            status = status,
            referenceId = referenceId,
            kind = kind,
            note = note,
            description = description,
            paidDeltaPaise = paidDeltaPaise,
            bonusDeltaPaise = bonusDeltaPaise,
            amountPaise = amountPaise,
            createdAt = createdAt,
            timestamp = timestamp
        )
    }

    /**
     * Numbers are read as their text, so 42 reads "42". Objects and arrays are skipped as "".
     */
    private fun readStringFlexible(reader: JsonReader): String {
        return when (reader.peek()) {
            JsonReader.Token.STRING, JsonReader.Token.NUMBER -> reader.nextString()
            JsonReader.Token.BOOLEAN -> reader.nextBoolean().toString()
            else -> {
                reader.skipValue()
                ""
            }
        }
    }

    private fun readDoubleFlexible(reader: JsonReader): Double? {
        return when (reader.peek()) {
            JsonReader.Token.NUMBER -> reader.nextDouble()
            // The string is trimmed before parsing, so " 12.5 " reads 12.5. Text that does not
            // parse gives null, which leaves the amount to the paise fallbacks.
            JsonReader.Token.STRING -> reader.nextString().trim().toDoubleOrNull()
            else -> {
                reader.skipValue()
                null
            }
        }
    }

    private fun readLongFlexible(reader: JsonReader): Long? {
        return when (reader.peek()) {
            // The number's text is parsed as a double and then truncated toward zero, so 1999.7
            // reads 1999.
            JsonReader.Token.NUMBER -> reader.nextString().toDoubleOrNull()?.toLong()
            // An exact long is tried first, so large whole values keep full precision; only then
            // is a double tried, so "250.9" reads 250.
            JsonReader.Token.STRING -> reader.nextString().trim().let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }
            else -> {
                reader.skipValue()
                null
            }
        }
    }

    /**
     * Same rule as UserJsonAdapter: "true", "yes" or "1" (any case, trimmed) and non-zero numbers
     * are true.
     */
    private fun readBoolFlexible(reader: JsonReader): Boolean? {
        return when (reader.peek()) {
            JsonReader.Token.BOOLEAN -> reader.nextBoolean()
            JsonReader.Token.NUMBER -> reader.nextDouble() != 0.0
            JsonReader.Token.STRING -> {
                val str = reader.nextString().trim()
                // Any other string, such as "no", "0" or "", reads false rather than null. That
                // false then overrides the direction taken from the amount's sign.
                str.equals("true", ignoreCase = true) || str == "1" || str.equals("yes", ignoreCase = true)
            }
            else -> {
                reader.skipValue()
                // Objects and arrays give null, which leaves the direction to the amount's sign.
                null
            }
        }
    }

    /**
     * Writes the canonical keys; nullable fields are left out when null.
     */
    @ToJson
    fun toJson(writer: JsonWriter, value: WalletTransaction?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        value.id?.let { writer.name("id").value(it) }
        writer.name("type").value(value.type)
        writer.name("title").value(value.title)
        // The amount is always written as non-negative, so the direction survives a round trip
        // only through is_credit, which is always written too.
        writer.name("amount").value(value.amount)
        writer.name("is_credit").value(value.isCredit)
        writer.name("date").value(value.date)
        writer.name("status").value(value.status)
        value.referenceId?.let { writer.name("reference_id").value(it) }
        value.kind?.let { writer.name("kind").value(it) }
        value.note?.let { writer.name("note").value(it) }
        value.description?.let { writer.name("description").value(it) }
        value.paidDeltaPaise?.let { writer.name("paid_delta_paise").value(it) }
        value.bonusDeltaPaise?.let { writer.name("bonus_delta_paise").value(it) }
        value.amountPaise?.let { writer.name("amount_paise").value(it) }
        value.createdAt?.let { writer.name("created_at").value(it) }
        value.timestamp?.let { writer.name("timestamp").value(it) }
        writer.endObject()
    }
}
