/*
 * Converts PrintCodeData to and from a JSON object with the keys has_code, print_code, is_printed
 * and job, handing each value to a Moshi adapter fetched once when the adapter is built. Reading
 * matches each key against a prebuilt options table, keeps the values in locals and records in a
 * bitmask which keys were seen. When all four keys appear it calls the primary constructor.
 * Otherwise it uses a reflective constructor that takes default arguments, cached across calls.
 * Writing always emits all four keys in a fixed order and rejects a null object.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PrintCodeDataJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PrintCodeData>() {

    /**
     * The position of each name here is the index selectName returns, so this order must match the
     * branches 0 to 3 below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("has_code", "print_code",
        "is_printed", "job")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "hasCode")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "printCode")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isPrinted")

    private val nullablePrintJobAdapter: JsonAdapter<PrintJob?> =
        moshi.adapter(PrintJob::class.java, emptySet(), "job")

    @Volatile
    private var constructorRef: Constructor<PrintCodeData>? = null

    override fun toString(): String {
        val builder = StringBuilder(35)
        builder.append("GeneratedJsonAdapter(").append("PrintCodeData").append(')')
        return builder.toString()
    }

    override fun fromJson(reader: JsonReader): PrintCodeData {
        // The false here is never used: if has_code is absent, its mask bit stays set and the
        // defaults constructor supplies the property's own default instead.
        var hasCode: Boolean? = false
        var printCode: String? = null
        var isPrinted: Boolean? = null
        var job: PrintJob? = null
        // Each cleared bit marks a property present in the JSON; the rest take their defaults.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    hasCode = booleanAdapter.fromJson(reader)
                    if (hasCode == null) {
                        // An explicit JSON null for has_code is an error rather than falling back
                        // to the default.
                        throw Util.unexpectedNull("hasCode", "has_code", reader)
                    }

                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    printCode = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    isPrinted = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    job = nullablePrintJobAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields do not
                    // stop parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This value means the low four bits are all cleared. For example, JSON without job leaves
        // the mask at 0xfffffff8 and takes the reflective path.
        if (mask0 == 0xfffffff0.toInt()) {
            return PrintCodeData(
                hasCode = hasCode!!,
                printCode = printCode,
                isPrinted = isPrinted,
                job = job
            )
        }

        // The volatile field is read once into a local. Concurrent first calls may each look up
        // the constructor and store it.
        var localConstructor = this.constructorRef
        if (localConstructor == null) {
            localConstructor = PrintCodeData::class.java.getDeclaredConstructor(Boolean::class.java,
                String::class.java, Boolean::class.javaObjectType, PrintJob::class.java,
                Integer.TYPE,
                Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = localConstructor
        }
        // The mask tells the constructor which arguments to replace with defaults, and the
        // trailing null fills the marker parameter.
        return localConstructor.newInstance(hasCode, printCode, isPrinted, job, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: PrintCodeData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("has_code")
        // Keys are written even for null values. Whether the nulls appear in the output depends on
        // the writer's serializeNulls setting.
        booleanAdapter.toJson(writer, value_.hasCode)
        writer.name("print_code")
        nullableStringAdapter.toJson(writer, value_.printCode)
        writer.name("is_printed")
        nullableBooleanAdapter.toJson(writer, value_.isPrinted)
        writer.name("job")
        nullablePrintJobAdapter.toJson(writer, value_.job)
        writer.endObject()
    }
}
