/*
 * Reads and writes ProcessDocumentData as a JSON object through Moshi. fromJson maps job_token,
 * pages and status by their index in options to nullable String and Int adapters, clearing bits 0
 * to 2 of mask0 as each key appears. If all three keys appeared, it calls the constructor
 * directly. Otherwise it uses a cached reflective default-argument constructor and passes the
 * mask. toJson writes the three keys in the same order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ProcessDocumentDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ProcessDocumentData>() {
    /**
     * Indices 0, 1 and 2 here drive the when branches and the bits cleared in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("job_token", "pages", "status")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "jobToken")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "pages")

    @Volatile
    private var constructorRef: Constructor<ProcessDocumentData>? = null

    override fun toString(): String = buildString(41) {
            append("GeneratedJsonAdapter(").append("ProcessDocumentData").append(')') }

    override fun fromJson(reader: JsonReader): ProcessDocumentData {
        var jobToken: String? = null
        var pages: Int? = null
        var status: String? = null
        // Bit 0 tracks job_token, bit 1 pages, bit 2 status; a set bit means the default is used.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown keys are skipped along with their values.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    jobToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    pages = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    status = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 has bits 0 to 2 cleared. Example: {"pages":3} leaves mask0 at 0xfffffffd, so
        // the reflective path runs and jobToken and status take their null defaults.
        if (mask0 == 0xfffffff8.toInt()) {
            return ProcessDocumentData(
                jobToken = jobToken,
                pages = pages,
                status = status
            )
        } else {
            val localConstructor: Constructor<ProcessDocumentData> = this.constructorRef ?:
                ProcessDocumentData::class.java.getDeclaredConstructor(String::class.java,
                Int::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The trailing null fills the marker parameter of the default-argument constructor.
            return localConstructor.newInstance(jobToken, pages, status, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: ProcessDocumentData?) {
        // Null input throws; wrap with nullSafe() to allow it.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("job_token")
        nullableStringAdapter.toJson(writer, value.jobToken)
        writer.name("pages")
        nullableIntAdapter.toJson(writer, value.pages)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value.status)
        writer.endObject()
    }
}
