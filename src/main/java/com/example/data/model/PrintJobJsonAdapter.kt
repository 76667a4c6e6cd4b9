/*
 * Converts PrintJob objects to and from JSON objects with snake_case keys, using Moshi's streaming
 * reader and writer. fromJson matches each key against a fixed name table and decodes its value
 * with one of seven delegate adapters taken from the Moshi instance. While reading, it records in
 * a bit mask which of the 23 properties were present. When every property was seen, it calls the
 * PrintJob constructor directly; otherwise it passes the mask to the Kotlin defaults constructor,
 * which is found by reflection once and cached in a volatile field. toJson writes all 23 keys in
 * the same order as the name table.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Delegate adapters are fetched from moshi while this instance is constructed, so each fromJson or
 * toJson call reuses them instead of looking them up again.
 */
class PrintJobJsonAdapter(moshi: Moshi) : JsonAdapter<PrintJob>() {
    /**
     * Position in this table is the index selectName returns, so branch 0 in fromJson handles "id"
     * and branch 22 handles "expires_at"; reordering names here without renumbering the when
     * branches would store values in the wrong properties. Note that "pages" feeds pagesCountAlias
     * and "amount" feeds amountAlias.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "file_name",
            "original_filename", "file_size_bytes", "page_count", "pages", "print_mode",
            "paper_size", "sides", "copies", "price_per_page", "total_price", "amount",
            "payment_method", "payment_status", "print_code", "status", "print_status",
            "created_at", "kiosk_name", "job_token", "paid_at", "expires_at")

    /**
     * The last argument names the property for Moshi's diagnostics; this one adapter serves every
     * non-null String property, not just id.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "id")

    /**
     * Same String type as stringAdapter but typed nullable; a JSON null decodes to null here,
     * which fromJson stores without throwing.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "originalFilename")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "fileSizeBytes")

    /**
     * Shared by page_count and copies, both stored in non-null Int properties.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "pageCount")

    /**
     * The boxed Integer type lets the "pages" key carry JSON null, unlike intAdapter, which is
     * used for page_count and copies.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
            moshi.adapter(Int::class.javaObjectType, emptySet(), "pagesCountAlias")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
            emptySet(), "pricePerPage")

    /**
     * Boxed Double for "amount", which may be null; price_per_page and total_price go through
     * doubleAdapter instead.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
            moshi.adapter(Double::class.javaObjectType, emptySet(), "amountAlias")

    /**
     * Holds the defaults constructor after its first reflective lookup. Volatile makes a write
     * from one thread visible to others, and two threads racing on the first lookup both resolve
     * the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<PrintJob>? = null

    /**
     * Reads one JSON object. A required key given as JSON null fails through Util.unexpectedNull
     * with both the property name and the JSON key, e.g. "fileName" and "file_name". A key
     * repeated in the input overwrites the earlier value, and its bit is simply cleared again.
     */
    override fun fromJson(reader: JsonReader): PrintJob {
        // Non-primitive locals start null; a required one stays null only when its key is missing,
        // which the mask then records.
        var id: String? = null
        var fileName: String? = null
        var originalFilename: String? = null
        // Primitive locals start at zero values. If their keys are absent, these zeros are only
        // placeholders, because the set mask bit tells the defaults constructor to use PrintJob's
        // declared default instead.
        var fileSizeBytes: Long = 0L
        var pageCount: Int = 0
        var pagesCountAlias: Int? = null
        var printMode: String? = null
        var paperSize: String? = null
        var sides: String? = null
        var copies: Int = 0
        var pricePerPage: Double = 0.0
        var totalPrice: Double = 0.0
        var amountAlias: Double? = null
        var paymentMethod: String? = null
        var paymentStatus: String? = null
        var printCode: String? = null
        var status: String? = null
        var printStatus: String? = null
        var createdAt: String? = null
        var kioskName: String? = null
        var jobToken: String? = null
        var paidAt: String? = null
        var expiresAt: String? = null
        // Each cleared bit marks a property read from JSON; the rest take PrintJob's defaults
        var mask0 = -1
        // beginObject throws if the next token is not an object, so a top-level array or null
        // never reaches the loop.
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName compares the next name against options and returns its index, or -1 when
            // no entry matches.
            when (reader.selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    fileName = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("fileName", "file_name", reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    // Unlike the required branches, a JSON null here is accepted and still clears
                    // bit 0x4, so the property ends up null rather than taking its default.
                    originalFilename = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    fileSizeBytes = longAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("fileSizeBytes", "file_size_bytes", reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    pageCount = intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("pageCount", "page_count", reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    pagesCountAlias = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    printMode = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("printMode", "print_mode", reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    paperSize = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("paperSize", "paper_size", reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    sides = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("sides", "sides", reader)
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    copies = intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("copies", "copies", reader)
                    mask0 = mask0 and 0x200.inv()
                }
                10 -> {
                    pricePerPage = doubleAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("pricePerPage", "price_per_page", reader)
                    mask0 = mask0 and 0x400.inv()
                }
                11 -> {
                    totalPrice = doubleAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("totalPrice", "total_price", reader)
                    mask0 = mask0 and 0x800.inv()
                }
                12 -> {
                    amountAlias = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1000.inv()
                }
                13 -> {
                    paymentMethod = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("paymentMethod", "payment_method", reader)
                    mask0 = mask0 and 0x2000.inv()
                }
                14 -> {
                    paymentStatus = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("paymentStatus", "payment_status", reader)
                    mask0 = mask0 and 0x4000.inv()
                }
                15 -> {
                    printCode = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("printCode", "print_code", reader)
                    mask0 = mask0 and 0x8000.inv()
                }
                16 -> {
                    status = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("status", "status", reader)
                    mask0 = mask0 and 0x10000.inv()
                }
                17 -> {
                    printStatus = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("printStatus", "print_status", reader)
                    mask0 = mask0 and 0x20000.inv()
                }
                18 -> {
                    createdAt = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("createdAt", "created_at", reader)
                    mask0 = mask0 and 0x40000.inv()
                }
                19 -> {
                    kioskName = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("kioskName", "kiosk_name", reader)
                    mask0 = mask0 and 0x80000.inv()
                }
                20 -> {
                    jobToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100000.inv()
                }
                21 -> {
                    paidAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x200000.inv()
                }
                22 -> {
                    expiresAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x400000.inv()
                }
                -1 -> {
                    // Unknown keys are dropped: the name and its whole value, even a nested object
                    // or array, are consumed so the loop resumes at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Closes the object opened by beginObject, leaving the reader positioned after it for any
        // caller reading further.
        reader.endObject()
        // The 23 properties use bits 0 through 22. With all present, -1 with those bits cleared
        // leaves only the top 9 bits set, which is 0xff800000. Any missing key leaves its bit set
        // and fails this test; for example, without "paid_at" the mask is 0xffa00000.
        if (mask0 == 0xff800000.toInt()) {
            // The non-null assertions hold here because each required key cleared its bit only
            // after a non-null read.
            return PrintJob(
                id = id!!,
                fileName = fileName!!,
                originalFilename = originalFilename,
                fileSizeBytes = fileSizeBytes,
                pageCount = pageCount,
                pagesCountAlias = pagesCountAlias,
                printMode = printMode!!,
                paperSize = paperSize!!,
                sides = sides!!,
                copies = copies,
                pricePerPage = pricePerPage,
                totalPrice = totalPrice,
                amountAlias = amountAlias,
                paymentMethod = paymentMethod!!,
                paymentStatus = paymentStatus!!,
                printCode = printCode!!,
                status = status!!,
                printStatus = printStatus!!,
                createdAt = createdAt!!,
                kioskName = kioskName!!,
                jobToken = jobToken,
                paidAt = paidAt,
                expiresAt = expiresAt)
        }
        // Some properties were absent: go through the synthetic defaults constructor
        val localConstructor: Constructor<PrintJob> = this.constructorRef
                ?: PrintJob::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, String::class.java, Long::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType, Int::class.javaObjectType,
                        String::class.java, String::class.java, String::class.java,
                        Int::class.javaPrimitiveType, Double::class.javaPrimitiveType,
                        Double::class.javaPrimitiveType, Double::class.javaObjectType,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Arguments follow the constructor's parameter order, then the mask, then null for the
        // DefaultConstructorMarker slot. The lookup above lists the same 23 types plus Int and the
        // marker class, so changing PrintJob's parameters requires changing both lists.
        return localConstructor.newInstance(
            id,
            fileName,
            originalFilename,
            fileSizeBytes,
            pageCount,
            pagesCountAlias,
            printMode,
            paperSize,
            sides,
            copies,
            pricePerPage,
            totalPrice,
            amountAlias,
            paymentMethod,
            paymentStatus,
            printCode,
            status,
            printStatus,
            createdAt,
            kioskName,
            jobToken,
            paidAt,
            expiresAt,
            mask0,
            null)
    }

    /**
     * The parameter is PrintJob? to match JsonAdapter's signature, but null is refused; callers
     * wanting null output must wrap this adapter with nullSafe, as the message says.
     */
    override fun toJson(writer: JsonWriter, value_: PrintJob?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
         }
        // Every property is written, including values that equal their defaults, so the output
        // carries all 23 keys whenever the writer keeps nulls.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("file_name")
        stringAdapter.toJson(writer, value_.fileName)
        writer.name("original_filename")
        // For a null value the nullable adapter writes a JSON null; whether "original_filename"
        // then appears or is dropped depends on the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.originalFilename)
        writer.name("file_size_bytes")
        longAdapter.toJson(writer, value_.fileSizeBytes)
        writer.name("page_count")
        intAdapter.toJson(writer, value_.pageCount)
        // The property named pagesCountAlias is written under "pages", mirroring how fromJson
        // reads it; likewise amountAlias goes out as "amount".
        writer.name("pages")
        nullableIntAdapter.toJson(writer, value_.pagesCountAlias)
        writer.name("print_mode")
        stringAdapter.toJson(writer, value_.printMode)
        writer.name("paper_size")
        stringAdapter.toJson(writer, value_.paperSize)
        writer.name("sides")
        stringAdapter.toJson(writer, value_.sides)
        writer.name("copies")
        intAdapter.toJson(writer, value_.copies)
        writer.name("price_per_page")
        doubleAdapter.toJson(writer, value_.pricePerPage)
        writer.name("total_price")
        doubleAdapter.toJson(writer, value_.totalPrice)
        writer.name("amount")
        nullableDoubleAdapter.toJson(writer, value_.amountAlias)
        writer.name("payment_method")
        stringAdapter.toJson(writer, value_.paymentMethod)
        writer.name("payment_status")
        stringAdapter.toJson(writer, value_.paymentStatus)
        writer.name("print_code")
        stringAdapter.toJson(writer, value_.printCode)
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("print_status")
        stringAdapter.toJson(writer, value_.printStatus)
        writer.name("created_at")
        stringAdapter.toJson(writer, value_.createdAt)
        writer.name("kiosk_name")
        stringAdapter.toJson(writer, value_.kioskName)
        writer.name("job_token")
        nullableStringAdapter.toJson(writer, value_.jobToken)
        writer.name("paid_at")
        nullableStringAdapter.toJson(writer, value_.paidAt)
        writer.name("expires_at")
        nullableStringAdapter.toJson(writer, value_.expiresAt)
        writer.endObject()
    }

    override fun toString(): String {
        // A capacity of 30 fits the result exactly: 21 characters for the prefix with its opening
        // parenthesis, 8 for the type name and 1 for the closing parenthesis.
        val result = StringBuilder(30)
        result.append("GeneratedJsonAdapter(").append("PrintJob").append(')')
        return result.toString()
    }
}
