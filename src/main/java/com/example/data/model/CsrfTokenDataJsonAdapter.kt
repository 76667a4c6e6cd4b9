/*
 * Converts CsrfTokenData to and from a JSON object with the optional string keys "csrf" and
 * "csrf_token", and skips any other key. fromJson records in a bitmask which keys it read. When
 * both were read it calls the constructor directly. Otherwise it passes the mask to Kotlin's
 * default-arguments constructor, which it looks up by reflection once and caches in
 * constructorRef, so that absent properties take their declared defaults.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CsrfTokenDataJsonAdapter(moshi: Moshi) : JsonAdapter<CsrfTokenData>() {

    private val options: JsonReader.Options = JsonReader.Options.of("csrf", "csrf_token")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "csrf")

    @Volatile
    private var constructorRef: Constructor<CsrfTokenData>? = null

    /**
     * Capacity 35 equals the text's length (21 + 13 + 1), so the builder never grows.
     */
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("CsrfTokenData").append(')')
    }

    override fun fromJson(reader: JsonReader): CsrfTokenData {
        var csrf: String? = null
        var csrfToken: String? = null
        // Starts with every bit set. Reading "csrf" clears bit 0 and "csrf_token" clears bit 1,
        // even when the value is JSON null. A repeated key overwrites the earlier value.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    csrf = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    csrfToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()
        if (mask0 == 0xfffffffc.toInt()) {
            return CsrfTokenData(
                csrf = csrf,
                csrfToken = csrfToken,
            )
        }
        // Each set bit tells this constructor to use that parameter's default. For example, a body
        // with only "csrf" leaves 0xfffffffe, so csrfToken is defaulted. The final null fills the
        // marker parameter.
        val localConstructor: Constructor<CsrfTokenData> = this.constructorRef ?:
                CsrfTokenData::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructor.newInstance(
            csrf,
            csrfToken,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: CsrfTokenData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("csrf")
        nullableStringAdapter.toJson(writer, value_.csrf)
        writer.name("csrf_token")
        nullableStringAdapter.toJson(writer, value_.csrfToken)
        writer.endObject()
    }
}
