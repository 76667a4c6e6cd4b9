/*
 * Converts CashfreeStatusResponse to and from a JSON object with eight keys. Strings, the is_paid
 * flag and the amount are read through three nullable adapters, which are taken from the Moshi
 * instance once, at construction. fromJson accepts the keys in any order and tracks in a bit mask
 * which of the eight appeared. It calls the plain constructor only when all eight did; otherwise
 * it calls Kotlin's defaults-aware constructor, found by reflection and cached. toJson emits all
 * eight keys in declaration order. isConfirmedPaid is not a constructor property, so this adapter
 * neither reads nor writes it.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CashfreeStatusResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CashfreeStatusResponse>() {
    /**
     * A key's position in this list equals both the selectName result and the mask bit it clears,
     * from status at 0 to job_token at 7. Any reordering must be matched in the when branches and
     * in the mask constants.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status",
            "payment_status",
            "print_status",
            "is_paid",
            "print_code",
            "amount",
            "order_id",
            "job_token")

    /**
     * This single string adapter serves all five string fields.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
            emptySet(), "status")

    /**
     * Boxed Boolean and Double types let a JSON null come back as null instead of a primitive
     * false or 0.0, and they match the boxed parameters of the reflective constructor.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter<Boolean?>(Boolean::class.javaObjectType, emptySet(), "isPaid")

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter<Double?>(Double::class.javaObjectType, emptySet(), "amount")

    /**
     * Holds the cached defaults-aware constructor. It is volatile so a stored lookup is visible
     * across threads, although concurrent first reads may repeat the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<CashfreeStatusResponse>? = null

    /**
     * A capacity of 44 matches the length of the label built here.
     */
    override fun toString(): String = buildString(44) {
            append("GeneratedJsonAdapter(").append("CashfreeStatusResponse").append(')') }

    override fun fromJson(reader: JsonReader): CashfreeStatusResponse {
        var status: String? = null
        var paymentStatus: String? = null
        var printStatus: String? = null
        var isPaid: Boolean? = null
        var printCode: String? = null
        var amount: Double? = null
        var orderId: String? = null
        var jobToken: String? = null
        // Starts with all bits set. Each key that is read clears its own bit, including when its
        // value is JSON null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    status = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    paymentStatus = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    printStatus = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    // A value of the wrong JSON type, such as a string here, makes the nested
                    // adapter throw and aborts the whole read.
                    isPaid = this.nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    printCode = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    amount = this.nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    orderId = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    jobToken = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffff00 has bits 0 through 7 clear, which means all eight keys appeared.
        if (mask0 == 0xffffff00.toInt()) {
            return CashfreeStatusResponse(
                status = status,
                paymentStatus = paymentStatus,
                printStatus = printStatus,
                isPaid = isPaid,
                printCode = printCode,
                amount = amount,
                orderId = orderId,
                jobToken = jobToken,
            )
        } else {
            // The parameter types must match the declaration order and boxing exactly, followed by
            // the Int mask and the marker; a mismatch surfaces as NoSuchMethodException on the
            // first payload that lacks a key. For example, {"status":"paid","amount":12.5} clears
            // bits 0 and 5, leaving mask0 at 0xffffffde, so the other six parameters take their
            // null defaults.
            val localConstructor: Constructor<CashfreeStatusResponse> =
                this.constructorRef ?:
                        CashfreeStatusResponse::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, String::class.java, Boolean::class.javaObjectType, String::class.java,
                        Double::class.javaObjectType, String::class.java, String::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The trailing null fills the marker parameter. Each bit still set in mask0 selects
            // that parameter's default over the value passed.
            return localConstructor.newInstance(
                status,
                paymentStatus,
                printStatus,
                isPaid,
                printCode,
                amount,
                orderId,
                jobToken,
                mask0,
                null,
            )
        }
    }

    /**
     * Throws for a null value instead of writing JSON null; callers that need nullable output wrap
     * the adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: CashfreeStatusResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All eight names are always written. Whether null fields appear in the output depends on
        // the writer's null-serialization setting.
        writer.beginObject()
        writer.name("status")
        this.nullableStringAdapter.toJson(writer, value.status)
        writer.name("payment_status")
        this.nullableStringAdapter.toJson(writer, value.paymentStatus)
        writer.name("print_status")
        this.nullableStringAdapter.toJson(writer, value.printStatus)
        writer.name("is_paid")
        this.nullableBooleanAdapter.toJson(writer, value.isPaid)
        writer.name("print_code")
        this.nullableStringAdapter.toJson(writer, value.printCode)
        writer.name("amount")
        this.nullableDoubleAdapter.toJson(writer, value.amount)
        writer.name("order_id")
        this.nullableStringAdapter.toJson(writer, value.orderId)
        writer.name("job_token")
        this.nullableStringAdapter.toJson(writer, value.jobToken)
        writer.endObject()
    }
}
