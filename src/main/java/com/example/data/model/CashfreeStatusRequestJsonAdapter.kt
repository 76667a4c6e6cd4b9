/*
 * Converts CashfreeStatusRequest to and from a JSON object with the keys order_id, job_token and
 * payment_session_id, and uses one shared nullable string adapter for all three values. fromJson
 * accepts the keys in any order and records in a bit mask which ones appeared. If all three were
 * seen, it builds the object with the plain constructor. Otherwise it uses Kotlin's defaults-aware
 * constructor, which it finds by reflection once and then caches. toJson writes the three keys in
 * a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CashfreeStatusRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CashfreeStatusRequest>() {
    /**
     * Each key's position in this list is the index that selectName returns in fromJson and also
     * the mask bit that key clears, so reordering the list means changing both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("order_id",
            "job_token",
            "payment_session_id")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
            emptySet(), "orderId")

    /**
     * Holds the cached defaults-aware constructor. It is volatile so a lookup stored by one thread
     * is visible to others, but concurrent first reads may each repeat the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<CashfreeStatusRequest>? = null

    /**
     * A capacity of 43 matches the length of the label built here.
     */
    override fun toString(): String = buildString(43) {
            append("GeneratedJsonAdapter(").append("CashfreeStatusRequest").append(')') }

    override fun fromJson(reader: JsonReader): CashfreeStatusRequest {
        var orderId: String? = null
        var jobToken: String? = null
        var paymentSessionId: String? = null
        // Every bit starts set. Bits 0, 1 and 2 are cleared when order_id, job_token or
        // payment_session_id is read, even when its value is JSON null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    orderId = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    jobToken = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    paymentSessionId = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 has only the low three bits clear, which means every key appeared and the
        // plain constructor receives all three values.
        if (mask0 == 0xfffffff8.toInt()) {
            return CashfreeStatusRequest(
                orderId = orderId,
                jobToken = jobToken,
                paymentSessionId = paymentSessionId,
            )
        } else {
            // Here each set bit tells the constructor to use that parameter's default. For
            // example, if only order_id is present, mask0 is 0xfffffffe, so job_token and
            // payment_session_id take their null defaults. The trailing null fills the marker
            // parameter.
            val localConstructor: Constructor<CashfreeStatusRequest> =
                this.constructorRef ?:
                        CashfreeStatusRequest::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(
                orderId,
                jobToken,
                paymentSessionId,
                mask0,
                null,
            )
        }
    }

    /**
     * Throws for a null value instead of writing JSON null, so callers that need nullable output
     * wrap the adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: CashfreeStatusRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All three names are always written. Whether a null field shows up in the output depends
        // on the writer's null-serialization setting.
        writer.beginObject()
        writer.name("order_id")
        this.nullableStringAdapter.toJson(writer, value.orderId)
        writer.name("job_token")
        this.nullableStringAdapter.toJson(writer, value.jobToken)
        writer.name("payment_session_id")
        this.nullableStringAdapter.toJson(writer, value.paymentSessionId)
        writer.endObject()
    }
}
