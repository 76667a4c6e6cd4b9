/*
 * Reads and writes the generic response envelope BaseApiResponse with Moshi, mapping eight JSON
 * keys to its constructor parameters and decoding the data payload with an adapter built for the
 * one type argument passed in. fromJson records in a bitmask which keys it saw. If all eight were
 * present it calls the constructor directly. Otherwise it calls Kotlin's synthetic defaults
 * constructor, found by reflection and cached, so absent keys take their declared defaults. toJson
 * writes every key back in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.lang.reflect.Type

class BaseApiResponseJsonAdapter<T>(moshi: Moshi, types: Array<Type>) : JsonAdapter<BaseApiResponse<T>>() {
    /**
     * types must hold exactly one entry, the argument for T, because types[0] builds the data
     * adapter; any other count fails here with IllegalArgumentException.
     */
    init {
        require(types.size == 1) { buildString {
                append("TypeVariable mismatch: Expecting ")
                append(1)
                append(" type for generic type variables [")
                append("T")
                append("], but received ")
                append(types.size)
            }
        }
    }

    /**
     * Order matters: selectName returns the index into this list, and the when branches in
     * fromJson map each index to a field. The key "csrf" fills csrfAlias, and any name not listed
     * yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "success", "ok",
        "message", "error", "csrf_token", "csrf", "data")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "status")

    /**
     * Shared by success and ok; javaObjectType asks for the boxed Boolean so a JSON null decodes
     * to null.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
        emptySet(), "success")

    private val nullableTNullableAnyAdapter: JsonAdapter<@JvmSuppressWildcards T?> =
        moshi.adapter(types[0], emptySet(), "data")

    /**
     * Filled lazily with the reflected defaults constructor and volatile so the cached value is
     * seen across threads; concurrent first calls may each look it up, and the last write wins.
     */
    @Volatile
    private var constructorRef: Constructor<BaseApiResponse<T>>? = null

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("BaseApiResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): BaseApiResponse<T>? {
        var status: String? = null
        var success: Boolean? = null
        var ok: Boolean? = null
        var message: String? = null
        var error: String? = null
        var csrfToken: String? = null
        var csrf: String? = null
        var data: T? = null
        // Starts with all 32 bits set, and each key read clears its own bit, from status as bit 0
        // to data as bit 7. A bit still set tells the defaults constructor to use that parameter's
        // default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    status = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    success = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    ok = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    csrfToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    csrf = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    data = nullableTNullableAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffff00 means all eight low bits were cleared, so every key was present. Example:
        // JSON with only status and data leaves mask0 at 0xffffff7e, so the reflective path runs
        // with bits 1 to 6 requesting defaults.
        if (mask0 == 0xffffff00.toInt()) {
            return BaseApiResponse(
                status = status,
                success = success,
                ok = ok,
                message = message,
                error = error,
                csrfToken = csrfToken,
                csrfAlias = csrf,
                data = data
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<BaseApiResponse<T>> = this.constructorRef ?:
            (BaseApiResponse::class.java.getDeclaredConstructor(String::class.java, Boolean::class.javaObjectType,
                Boolean::class.javaObjectType, String::class.java, String::class.java, String::class.java,
                String::class.java, Any::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                as Constructor<BaseApiResponse<T>>).also { this.constructorRef = it }
            // The trailing null fills the DEFAULT_CONSTRUCTOR_MARKER slot, and data is passed as
            // Any because T is erased.
            return localConstructor.newInstance(status, success, ok, message, error, csrfToken,
                csrf, data, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: BaseApiResponse<T>?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        nullableStringAdapter.toJson(writer, value_.status)
        writer.name("success")
        nullableBooleanAdapter.toJson(writer, value_.success)
        writer.name("ok")
        nullableBooleanAdapter.toJson(writer, value_.ok)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.name("csrf_token")
        nullableStringAdapter.toJson(writer, value_.csrfToken)
        writer.name("csrf")
        nullableStringAdapter.toJson(writer, value_.csrfAlias)
        writer.name("data")
        nullableTNullableAnyAdapter.toJson(writer, value_.data)
        writer.endObject()
    }
}
