/*
 * Converts between JSON objects and Wallet values with Moshi's streaming reader and writer.
 * fromJson matches each key against a fixed name table, reads its value through a delegate adapter
 * for that type, and clears one mask bit per property seen. The mask then chooses between calling
 * Wallet's constructor directly and calling a cached reflective constructor that fills unseen
 * properties with their declared defaults. toJson writes all eleven keys back in the same order
 * under the same JSON names.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class WalletJsonAdapter(moshi: Moshi) : JsonAdapter<Wallet>() {

    @Volatile
    private var constructorRef: Constructor<Wallet>? = null

    /**
     * The position in this list is the index selectName returns, from 0 for total_balance to 10
     * for lastVerifiedAt, so reordering it would route values into the wrong locals and mask bits;
     * balance feeds rawBalance.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("total_balance","recharge_balance","bonus_balance","held_balance","balance","available_paise","paid_paise","bonus_paise","isVerified","isStale","lastVerifiedAt")

    /**
     * Shared by all four required balances; the trailing string names the property for error
     * messages.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(), "totalBalance")

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "rawBalance")

    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "availablePaise")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "isVerified")

    override fun toString(): String {
        // The capacity is the exact output length: 21 characters of GeneratedJsonAdapter(, 6 of
        // Wallet and 1 parenthesis give 28.
        val builder = StringBuilder(28)
        builder.append("GeneratedJsonAdapter(").append("Wallet").append(')')
        return builder.toString()
    }

    override fun fromJson(reader: JsonReader): Wallet {
        // Required locals start at 0.0 or false rather than null because the reflective path
        // passes every local into primitive parameters, where null cannot go; for absent keys the
        // mask makes the constructor substitute declared defaults for these placeholders.
        var totalBalance: Double? = 0.0
        var rechargeBalance: Double? = 0.0
        var bonusBalance: Double? = 0.0
        var heldBalance: Double? = 0.0
        var rawBalance: Double? = null
        var availablePaise: Long? = null
        var paidPaise: Long? = null
        var bonusPaise: Long? = null
        var isVerified: Boolean? = false
        var isStale: Boolean? = false
        var lastVerifiedAt: Long? = null
        // Bits 0 to 10 stand for the eleven properties in name-table order and start set, meaning
        // not yet seen; bits 11 to 14 are never cleared.
        var constructorMask = 0b11111_11111_11111
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The whole value, including nested objects or arrays, must be consumed to
                    // leave the reader at the next key.
                    reader.skipValue()
                    continue
                }
                0 -> {
                    totalBalance = doubleAdapter.fromJson(reader)
                    // An explicit null for a required value fails the whole read with a
                    // JsonDataException naming both the Kotlin property and the JSON key.
                    if (totalBalance == null) {
                        throw Util.unexpectedNull("totalBalance", "total_balance", reader)
                    }
                    constructorMask = constructorMask and 0b11111_11111_11110
                    continue
                }
                1 -> {
                    rechargeBalance = doubleAdapter.fromJson(reader)
                    if (rechargeBalance == null) {
                        throw Util.unexpectedNull("rechargeBalance", "recharge_balance", reader)
                    }
                    constructorMask = constructorMask and 0b11111_11111_11101
                    continue
                }
                2 -> {
                    bonusBalance = doubleAdapter.fromJson(reader)
                    if (bonusBalance == null) {
                        throw Util.unexpectedNull("bonusBalance", "bonus_balance", reader)
                    }
                    constructorMask = constructorMask and 0b11111_11111_11011
                    continue
                }
                3 -> {
                    heldBalance = doubleAdapter.fromJson(reader)
                    if (heldBalance == null) {
                        throw Util.unexpectedNull("heldBalance", "held_balance", reader)
                    }
                    constructorMask = constructorMask and 0b11111_11111_10111
                    continue
                }
                4 -> {
                    // Nullable properties accept null and still clear their bit, so an explicit
                    // null stays null, whereas an absent key gets the declared default.
                    rawBalance = nullableDoubleAdapter.fromJson(reader)
                    constructorMask = constructorMask and 0b11111_11111_01111
                    continue
                }
                5 -> {
                    availablePaise = nullableLongAdapter.fromJson(reader)
                    constructorMask = constructorMask and 0b11111_11110_11111
                    continue
                }
                6 -> {
                    paidPaise = nullableLongAdapter.fromJson(reader)
                    constructorMask = constructorMask and 0b11111_11101_11111
                    continue
                }
                7 -> {
                    bonusPaise = nullableLongAdapter.fromJson(reader)
                    constructorMask = constructorMask and 0b11111_11011_11111
                    continue
                }
                8 -> {
                    isVerified = booleanAdapter.fromJson(reader)
                    if (isVerified == null) {
                        throw Util.unexpectedNull("isVerified", "isVerified", reader)
                    }
                    constructorMask = constructorMask and 0b11111_10111_11111
                    continue
                }
                9 -> {
                    isStale = booleanAdapter.fromJson(reader)
                    if (isStale == null) {
                        throw Util.unexpectedNull("isStale", "isStale", reader)
                    }
                    constructorMask = constructorMask and 0b11111_01111_11111
                    continue
                }
                10 -> {
                    lastVerifiedAt = nullableLongAdapter.fromJson(reader)
                    constructorMask = constructorMask and 0b11110_11111_11111
                    continue
                }
            }
        }
        reader.endObject()
        // Equality holds only when all eleven low bits are clear, meaning every key appeared; the
        // !! assertions then hold because required locals were preset or checked non-null.
        if (constructorMask == 0b11110_00000_00000) {
            return Wallet(
                totalBalance!!,
                rechargeBalance!!,
                bonusBalance!!,
                heldBalance!!,
                rawBalance,
                availablePaise,
                paidPaise,
                bonusPaise,
                isVerified!!,
                isStale!!,
                lastVerifiedAt,
            )
        } else {
            // At least one key was absent. Example: a body with only total_balance and isVerified
            // clears bits 0 and 8, leaving nine low bits set, so this branch runs.
            @Suppress("UNCHECKED_CAST")
            var localConstructor = constructorRef
            if (localConstructor == null) {
                // The parameter list must match Wallet's synthetic constructor exactly, primitive
                // versus boxed included, followed by the int mask and DefaultConstructorMarker, or
                // the lookup throws NoSuchMethodException.
                localConstructor = Wallet::class.java.getDeclaredConstructor(
                    Double::class.javaPrimitiveType,
                    Double::class.javaPrimitiveType,
                    Double::class.javaPrimitiveType,
                    Double::class.javaPrimitiveType,
                    Double::class.javaObjectType,
                    Long::class.javaObjectType,
                    Long::class.javaObjectType,
                    Long::class.javaObjectType,
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    Long::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                )
                constructorRef = localConstructor
            }
            // Each parameter whose bit is still set takes Wallet's declared default instead of the
            // passed local; the trailing null fills the marker parameter.
            return localConstructor.newInstance(
                totalBalance,
                rechargeBalance,
                bonusBalance,
                heldBalance,
                rawBalance,
                availablePaise,
                paidPaise,
                bonusPaise,
                isVerified,
                isStale,
                lastVerifiedAt,
                constructorMask,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Wallet?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("total_balance")
        doubleAdapter.toJson(writer, value_.totalBalance)
        writer.name("recharge_balance")
        doubleAdapter.toJson(writer, value_.rechargeBalance)
        writer.name("bonus_balance")
        doubleAdapter.toJson(writer, value_.bonusBalance)
        writer.name("held_balance")
        doubleAdapter.toJson(writer, value_.heldBalance)
        writer.name("balance")
        // For nullable properties a null reaches the writer, and whether the key is written with
        // null or dropped depends on the writer's serializeNulls setting.
        nullableDoubleAdapter.toJson(writer, value_.rawBalance)
        writer.name("available_paise")
        nullableLongAdapter.toJson(writer, value_.availablePaise)
        writer.name("paid_paise")
        nullableLongAdapter.toJson(writer, value_.paidPaise)
        writer.name("bonus_paise")
        nullableLongAdapter.toJson(writer, value_.bonusPaise)
        writer.name("isVerified")
        booleanAdapter.toJson(writer, value_.isVerified)
        writer.name("isStale")
        booleanAdapter.toJson(writer, value_.isStale)
        writer.name("lastVerifiedAt")
        nullableLongAdapter.toJson(writer, value_.lastVerifiedAt)
        writer.endObject()
    }
}
