/*
 * Converts JSON objects with snake_case keys to UploadDocumentData and back through Moshi, sharing
 * one adapter per value type across all properties of that type. fromJson reads keys in any order
 * into locals and clears one bit of mask0 for each key it sees. If all 18 keys appeared it calls
 * the primary constructor. Otherwise it calls the Kotlin defaults constructor, which it finds by
 * reflection once and caches in constructorRef. toJson writes the same 18 names in a fixed order,
 * and the options order, when branches, bit positions and argument slots must stay aligned.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UploadDocumentDataJsonAdapter(moshi: Moshi) : JsonAdapter<UploadDocumentData>() {
    /**
     * The index of each name is both what selectName returns and the bit cleared in mask0, so
     * inserting or reordering a name shifts every later branch, mask constant and constructor
     * slot. Pairs such as "filename"/"file_name" and "page_count"/"pages" fill separate properties
     * and are not merged here.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "job_id",
            "job_token", "filename", "file_name", "original_filename", "file_size_bytes",
            "file_size", "page_count", "pages", "print_mode", "paper_size", "sides", "copies",
            "price_per_page", "total_price", "amount", "status")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "id")

    /**
     * javaObjectType asks Moshi for the boxed type's adapter, which accepts JSON null; the
     * primitive adapter would reject it.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
            emptySet(), "fileSizeBytes")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "pageCount")

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
            moshi.adapter(Double::class.javaObjectType, emptySet(), "pricePerPage")

    /**
     * Volatile so that a reference stored by one thread is seen by others. Threads racing on first
     * use may each look the constructor up and store it.
     */
    @Volatile
    private var constructorRef: Constructor<UploadDocumentData>? = null

    /**
     * The label is 21 + 18 + 1 = 40 characters, so the builder never grows.
     */
    override fun toString(): String = buildString(40) {
            append("GeneratedJsonAdapter(").append("UploadDocumentData").append(')') }

    override fun fromJson(reader: JsonReader): UploadDocumentData {
        var id: String? = null
        var jobId: String? = null
        var jobToken: String? = null
        var filename: String? = null
        var fileName: String? = null
        var originalFilename: String? = null
        var fileSizeBytes: Long? = null
        var fileSize: Long? = null
        var pageCount: Int? = null
        var pages: Int? = null
        var printMode: String? = null
        var paperSize: String? = null
        var sides: String? = null
        var copies: Int? = null
        var pricePerPage: Double? = null
        var totalPrice: Double? = null
        var amount: Double? = null
        var status: String? = null
        // Starts with all 32 bits set, so a set bit among the low 18 means that key never
        // appeared. A key given as JSON null still clears its bit and passes null on, unlike an
        // absent key.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Duplicate keys are not rejected: the later value overwrites the earlier one, and the
            // cleared bit stays cleared.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and the value leaves the reader at the next key, and
                    // unknown keys never touch mask0.
                    reader.skipValue()
                }
                0 -> {
                    id = nullableStringAdapter.fromJson(reader)
                    // 0xfffffffe is the inverse of 1 shl 0, and each branch clears 1 shl its
                    // index. For example, index 6 ANDs with 0xffffffbf to clear 0x40.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    jobId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    jobToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    filename = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    fileName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    originalFilename = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    // Read as Long, so a byte count above Int.MAX_VALUE is kept.
                    fileSizeBytes = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    fileSize = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    pageCount = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    pages = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    printMode = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    paperSize = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                12 -> {
                    sides = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }
                13 -> {
                    copies = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffdfff.toInt()
                }
                14 -> {
                    pricePerPage = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffbfff.toInt()
                }
                15 -> {
                    totalPrice = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffff7fff.toInt()
                }
                16 -> {
                    amount = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffeffff.toInt()
                }
                17 -> {
                    status = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffdffff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffc0000 has exactly bits 0–17 cleared, which happens only when all 18 keys were seen.
        // Example: a body with only id and status leaves 0xfffdfffe, with bits 1–16 still set, so
        // the else branch runs.
        if (mask0 == 0xfffc0000.toInt()) {
            // Every parameter was present in the JSON
            return UploadDocumentData(
                    id = id,
                    jobId = jobId,
                    jobToken = jobToken,
                    filename = filename,
                    fileName = fileName,
                    originalFilename = originalFilename,
                    fileSizeBytes = fileSizeBytes,
                    fileSize = fileSize,
                    pageCount = pageCount,
                    pages = pages,
                    printMode = printMode,
                    paperSize = paperSize,
                    sides = sides,
                    copies = copies,
                    pricePerPage = pricePerPage,
                    totalPrice = totalPrice,
                    amount = amount,
                    status = status
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val constructor = this.constructorRef ?:
                    UploadDocumentData::class.java.getDeclaredConstructor(String::class.java,
                            String::class.java, String::class.java, String::class.java,
                            String::class.java, String::class.java, Long::class.javaObjectType,
                            Long::class.javaObjectType, Int::class.javaObjectType,
                            Int::class.javaObjectType, String::class.java, String::class.java,
                            String::class.java, Int::class.javaObjectType, Double::class.javaObjectType,
                            Double::class.javaObjectType, Double::class.javaObjectType,
                            String::class.java, Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Twenty slots hold the 18 values in the order of the constructor lookup above, then
            // the mask, then the marker slot, which is passed as null.
            val constructorArgs = arrayOfNulls<Any?>(20)
            constructorArgs[0] = id
            constructorArgs[1] = jobId
            constructorArgs[2] = jobToken
            constructorArgs[3] = filename
            constructorArgs[4] = fileName
            constructorArgs[5] = originalFilename
            constructorArgs[6] = fileSizeBytes
            constructorArgs[7] = fileSize
            constructorArgs[8] = pageCount
            constructorArgs[9] = pages
            constructorArgs[10] = printMode
            constructorArgs[11] = paperSize
            constructorArgs[12] = sides
            constructorArgs[13] = copies
            constructorArgs[14] = pricePerPage
            constructorArgs[15] = totalPrice
            constructorArgs[16] = amount
            constructorArgs[17] = status
            // The defaults constructor uses a property's default wherever its bit is still set and
            // the passed value wherever it is cleared. Bits above 17 match no parameter.
            constructorArgs[18] = mask0
            constructorArgs[19] = null
            // newInstance wraps any exception the constructor throws in InvocationTargetException.
            return constructor.newInstance(*constructorArgs)
        }
    }

    /**
     * Writes all 18 names in options order. Whether a null property appears as null or is dropped
     * depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: UploadDocumentData?) {
        if (value_ == null) {
            // A null top-level value is rejected instead of being written as JSON null; wrapping
            // with nullSafe() allows it.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value_.id)
        writer.name("job_id")
        nullableStringAdapter.toJson(writer, value_.jobId)
        writer.name("job_token")
        nullableStringAdapter.toJson(writer, value_.jobToken)
        writer.name("filename")
        nullableStringAdapter.toJson(writer, value_.filename)
        writer.name("file_name")
        nullableStringAdapter.toJson(writer, value_.fileName)
        writer.name("original_filename")
        nullableStringAdapter.toJson(writer, value_.originalFilename)
        writer.name("file_size_bytes")
        nullableLongAdapter.toJson(writer, value_.fileSizeBytes)
        writer.name("file_size")
        nullableLongAdapter.toJson(writer, value_.fileSize)
        writer.name("page_count")
        nullableIntAdapter.toJson(writer, value_.pageCount)
        writer.name("pages")
        nullableIntAdapter.toJson(writer, value_.pages)
        writer.name("print_mode")
        nullableStringAdapter.toJson(writer, value_.printMode)
        writer.name("paper_size")
        nullableStringAdapter.toJson(writer, value_.paperSize)
        writer.name("sides")
        nullableStringAdapter.toJson(writer, value_.sides)
        writer.name("copies")
        nullableIntAdapter.toJson(writer, value_.copies)
        writer.name("price_per_page")
        nullableDoubleAdapter.toJson(writer, value_.pricePerPage)
        writer.name("total_price")
        nullableDoubleAdapter.toJson(writer, value_.totalPrice)
        writer.name("amount")
        nullableDoubleAdapter.toJson(writer, value_.amount)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value_.status)
        writer.endObject()
    }
}
