/*
 * Converts KioskBeginCodeData to and from JSON with the optional keys "qr_token",
 * "reservation_token", "expires_in" and "status". A bitmask in fromJson records which keys were
 * read. When all four were read, the constructor is called directly. Otherwise the mask goes to
 * Kotlin's default-arguments constructor, found once by reflection and cached, so the missing
 * fields take their declared defaults, such as 60 for expiresIn.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KioskBeginCodeDataJsonAdapter(moshi: Moshi) : JsonAdapter<KioskBeginCodeData>() {

    private val options: JsonReader.Options = JsonReader.Options.of("qr_token", "reservation_token",
        "expires_in", "status")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "qrToken")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
        "expiresIn")

    @Volatile
    private var constructorRef: Constructor<KioskBeginCodeData>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("KioskBeginCodeData").append(')')
    }

    override fun fromJson(reader: JsonReader): KioskBeginCodeData {
        var qrToken: String? = null
        var reservationToken: String? = null
        var expiresIn: Int? = null
        var status: String? = null
        // Starts with every bit set, and bits 0 to 3 follow the options order. Clearing a bit
        // records that its key was read. A later duplicate key replaces the earlier value.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    qrToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    reservationToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // An explicit "expires_in": null still clears bit 2, so expiresIn ends up null
                    // rather than the default 60.
                    expiresIn = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    status = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // Clearing the four low bits of -1 gives 0xfffffff0, which means every key was present and
        // no default is needed.
        if (mask0 == 0xfffffff0.toInt()) {
            return KioskBeginCodeData(
                qrToken = qrToken,
                reservationToken = reservationToken,
                expiresIn = expiresIn,
                status = status,
            )
        }
        // For example, a body with only "qr_token" leaves 0xfffffffe. Bits 1 to 3 are still set,
        // so reservationToken becomes null, expiresIn 60 and status "code_waiting_code".
        val localConstructor: Constructor<KioskBeginCodeData> = this.constructorRef ?:
                KioskBeginCodeData::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, Int::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructor.newInstance(
            qrToken,
            reservationToken,
            expiresIn,
            status,
            mask0,
            null
        )
    }

    /**
     * Writes the four keys in a fixed order. Null fields reach the writer as JSON null, and its
     * serializeNulls setting decides whether their keys remain.
     */
    override fun toJson(writer: JsonWriter, value_: KioskBeginCodeData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("qr_token")
        nullableStringAdapter.toJson(writer, value_.qrToken)
        writer.name("reservation_token")
        nullableStringAdapter.toJson(writer, value_.reservationToken)
        writer.name("expires_in")
        nullableIntAdapter.toJson(writer, value_.expiresIn)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value_.status)
        writer.endObject()
    }
}
