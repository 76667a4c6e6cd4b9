/*
 * Converts PrintJobListResponse objects to and from JSON objects with Moshi. fromJson matches each
 * key to its position in options and hands the value to one of three nullable adapters taken from
 * the Moshi instance. It clears one bit of mask0 per key seen. After the object closes, the mask
 * decides between the plain constructor and a cached reflective one that fills in defaults. toJson
 * writes all seven keys in a fixed order through the same adapters.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PrintJobListResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PrintJobListResponse>() {
    /**
     * The index selectName returns follows this order (0 status through 6 data), so the when
     * branches and the bit each one clears must keep the same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "success",
            "ok", "message", "error", "jobs", "data")

    /**
     * One adapter instance serves status, message and error; the Boolean adapter below likewise
     * serves both success and ok.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "status")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
            emptySet(), "success")

    private val nullableListOfPrintJobAdapter: JsonAdapter<List<PrintJob>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, PrintJob::class.java),
            emptySet(), "jobs")

    @Volatile
    private var constructorRef: Constructor<PrintJobListResponse>? = null

    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("PrintJobListResponse").append(')') }

    override fun fromJson(reader: JsonReader): PrintJobListResponse {
        var status: String? = null
        var success: Boolean? = null
        var ok: Boolean? = null
        var message: String? = null
        var error: String? = null
        var jobs: List<PrintJob>? = null
        var data: List<PrintJob>? = null
        // All bits start set; bit n is cleared when key n appears, and a bit still set tells the
        // constructor to use that parameter's default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    status = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the JSON value is null, so an explicit null
                    // counts as present and overrides the default.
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
                    jobs = nullableListOfPrintJobAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    data = nullableListOfPrintJobAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffff80 means bits 0 to 6 are all cleared, meaning every key appeared. Example: a
        // body holding only status and jobs leaves mask0 at 0xffffffde, so the reflective path
        // runs.
        if (mask0 == 0xffffff80.toInt()) {
            return PrintJobListResponse(
                status = status,
                success = success,
                ok = ok,
                message = message,
                error = error,
                jobs = jobs,
                data = data
            )
        } else {
            // Looks up the constructor Kotlin provides for default arguments: the seven values,
            // then the int mask, then a marker parameter.
            val localConstructor: Constructor<PrintJobListResponse> = this.constructorRef ?:
                PrintJobListResponse::class.java.getDeclaredConstructor(String::class.java,
                Boolean::class.javaObjectType, Boolean::class.javaObjectType,
                String::class.java, String::class.java, List::class.java, List::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
            // The mask is passed through unchanged and null fills the marker slot; parameters
            // whose bit is still set get their declared defaults.
            return localConstructor.newInstance(
                status,
                success,
                ok,
                message,
                error,
                jobs,
                data,
                mask0,
                null
            )
        }
    }

    /**
     * A null value is rejected; callers that need to write null must wrap this adapter with
     * nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: PrintJobListResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        nullableStringAdapter.toJson(writer, value.status)
        writer.name("success")
        nullableBooleanAdapter.toJson(writer, value.success)
        writer.name("ok")
        nullableBooleanAdapter.toJson(writer, value.ok)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value.error)
        writer.name("jobs")
        nullableListOfPrintJobAdapter.toJson(writer, value.jobs)
        writer.name("data")
        nullableListOfPrintJobAdapter.toJson(writer, value.data)
        writer.endObject()
    }
}
