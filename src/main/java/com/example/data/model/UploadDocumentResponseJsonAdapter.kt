/*
 * Converts JSON objects to UploadDocumentResponse and back through Moshi. fromJson reads the seven
 * known keys into locals and marks each one seen by clearing a bit of mask0. It uses the primary
 * constructor only when all seven keys are present, and otherwise the cached reflective defaults
 * constructor. The nested "data" object goes through the adapter that moshi supplies for
 * UploadDocumentData.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UploadDocumentResponseJsonAdapter(moshi: Moshi) : JsonAdapter<UploadDocumentResponse>() {
    /**
     * Each name's index is its selectName result and its mask0 bit, so the order must match the
     * when branches and constructor slots.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "success", "ok",
            "message", "error", "csrf_token", "data")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "status")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "success")

    /**
     * Looked up once at construction, so how nested data is read depends on how this moshi
     * instance resolves UploadDocumentData.
     */
    private val nullableUploadDocumentDataAdapter: JsonAdapter<UploadDocumentData?> =
            moshi.adapter(UploadDocumentData::class.java, emptySet(), "data")

    @Volatile
    private var constructorRef: Constructor<UploadDocumentResponse>? = null

    override fun toString(): String = buildString(44) {
            append("GeneratedJsonAdapter(").append("UploadDocumentResponse").append(')') }

    override fun fromJson(reader: JsonReader): UploadDocumentResponse {
        var status: String? = null
        var success: Boolean? = null
        var ok: Boolean? = null
        var message: String? = null
        var error: String? = null
        var csrfToken: String? = null
        var data: UploadDocumentData? = null
        // All bits start set; each recognised key clears bit 1 shl its index, even when its value
        // is JSON null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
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
                    data = nullableUploadDocumentDataAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffff80 has bits 0–6 cleared. Example: {"success":true} leaves 0xfffffffd, so the
        // defaults constructor runs. Every default here is null, so the result matches passing
        // nulls explicitly.
        if (mask0 == 0xffffff80.toInt()) {
            // Every parameter was present in the JSON
            return UploadDocumentResponse(
                    status = status,
                    success = success,
                    ok = ok,
                    message = message,
                    error = error,
                    csrfToken = csrfToken,
                    data = data
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val constructor = this.constructorRef ?:
                    UploadDocumentResponse::class.java.getDeclaredConstructor(String::class.java,
                            Boolean::class.javaObjectType, Boolean::class.javaObjectType,
                            String::class.java, String::class.java, String::class.java,
                            UploadDocumentData::class.java, Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Nine slots hold the seven values, then mask0, then the null marker.
            val constructorArgs = arrayOfNulls<Any?>(9)
            constructorArgs[0] = status
            constructorArgs[1] = success
            constructorArgs[2] = ok
            constructorArgs[3] = message
            constructorArgs[4] = error
            constructorArgs[5] = csrfToken
            constructorArgs[6] = data
            constructorArgs[7] = mask0
            constructorArgs[8] = null
            return constructor.newInstance(*constructorArgs)
        }
    }

    /**
     * Always emits all seven names in order, including the nested data object. Whether null values
     * survive is left to the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: UploadDocumentResponse?) {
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
        writer.name("data")
        nullableUploadDocumentDataAdapter.toJson(writer, value_.data)
        writer.endObject()
    }
}
